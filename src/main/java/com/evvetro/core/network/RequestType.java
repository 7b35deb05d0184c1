/*
 * Describes a request kind: its HTTP method, path, JSON input and output types, and
 * waiting-message string id. NeedsAuth marks enum constants whose requests require a valid
 * session, and RequestHelper checks for that mark by reflection on the constant's field.
 */
package com.evvetro.core.network;

import com.evvetro.core.utilities.Dbg;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Type;

public interface RequestType {

	NetworkRequest.Method getMethod();

	String getPath();

	Type getJSONInputClass();

	Type getJSONOutputClass();

	/**
	 * Returns the Loading String ID for this request type.
	 */
	int getWaitingMessage();

	public static @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface NeedsAuth {
	}
	
	class RequestHelper {

		public static boolean needsAuth(RequestType requestType) {
			// Implementers must be enums; any other type throws ClassCastException here, outside
			// the try.
			Enum<?> e = (Enum<?>) requestType;
			return hasAnnotation(e, NeedsAuth.class);
		}

		public static boolean hasAnnotation(Enum<?> e, Class<? extends Annotation> ac) {
			try {
				// Looks up the public field for the enum constant; any lookup failure is logged
				// and treated as not annotated.
				Field f = e.getClass().getField(e.name());
				Annotation a = f.getAnnotation(ac);
				return (a != null);
			} catch (Exception ex) {
				Dbg.logE("RequestTypeHelper", "Failure to examine request variable '" + e.name() + "'", ex);
				return false;
			}
		}

	}

}
