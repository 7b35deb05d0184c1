/*
 * Turns route navigation readings into display text: FormatHelper bundles four formatters supplied
 * by the caller, and each ROUTE_DATA_TYPE constant reads one value from RouteNavigationData and
 * passes it to the matching formatter. A caller holding a constant and a helper gets a
 * CharSequence without branching on the kind of value. ROUTE_SPEED uses a static formatter instead
 * of the helper, and ROUTE_DONT_SHOW ignores both arguments.
 */
package it.brinotor.enm;

import it.brinotor.formatter.DegreeFormatter;
import it.brinotor.formatter.LengthFormatter;
import it.brinotor.formatter.ShortDurationFormatter;
import it.brinotor.formatter.TimeFormatter;
import it.brinotor.map.RouteNavigationData;

public class ENMDefines {
	/**
	 * Fields are public and final, so a helper is fixed once built; arguments are not checked for
	 * null.
	 */
	public static class FormatHelper
	{
		public final ShortDurationFormatter durationFormatter;
		public final TimeFormatter timeFormatter;
		public final DegreeFormatter degreeFormatter;
		public final LengthFormatter lengthFormatter;
		public FormatHelper(ShortDurationFormatter _durationFormatter,TimeFormatter _timeFormatter,DegreeFormatter _degreeFormatter,LengthFormatter _lengthFormatter)
		{
			durationFormatter=_durationFormatter;
			timeFormatter=_timeFormatter;
			degreeFormatter=_degreeFormatter;
			lengthFormatter=_lengthFormatter;
		}
	}

	
	public enum ROUTE_DATA_TYPE
	{
			/**
			 * The unit comes from data, not from the formatter, so the unit shown follows the
			 * data.
			 */
			ROUTE_LGTH_TO_WAYPOINT{
					@Override
					public CharSequence formatValue(RouteNavigationData data,FormatHelper formatHelper)
					{
						return formatHelper.lengthFormatter.formatLength(data.getDistanceToWaypoint(), data.getDistanceUnits());
					}
				},
			ROUTE_LGTH_TO_END{
				@Override
				public CharSequence formatValue(RouteNavigationData data,FormatHelper formatHelper)
				{
					return formatHelper.lengthFormatter.formatLength(data.getDistanceToEnd(), data.getDistanceUnits());
				}
			},
			ROUTE_BRG{
				@Override
				public CharSequence formatValue(RouteNavigationData data,FormatHelper formatHelper)
				{
					return formatHelper.degreeFormatter.formatDegrees(data.getBrg());
				}
			},
			/**
			 * Times are passed in seconds; the waypoint and end variants differ only in which
			 * getter they read.
			 */
			ROUTE_TIME_WAYPOINT{
				@Override
				public CharSequence formatValue(RouteNavigationData data,FormatHelper formatHelper)
				{
					return formatHelper.durationFormatter.getFormattedShortTimeString(data.getTimeToWaypointSeconds());
				}
			},
			ROUTE_TIME_END{
				@Override
				public CharSequence formatValue(RouteNavigationData data,FormatHelper formatHelper)
				{
					return formatHelper.durationFormatter.getFormattedShortTimeString(data.getTimeToEndSeconds());
				}
			},
			ROUTE_SPEED{
				@Override
				public CharSequence formatValue(RouteNavigationData data,FormatHelper formatHelper)
				{
					// The only value formatted without formatHelper.
					return NavigationDataValuesFormatter.formatSpeed(data.getSpeed());
				}
			},
			ROUTE_COG{
				@Override
				public CharSequence formatValue(RouteNavigationData data,FormatHelper formatHelper)
				{
					return formatHelper.degreeFormatter.formatDegrees(data.getCog());
				}
			},
			ROUTE_ETA{
				@Override
				public CharSequence formatValue(RouteNavigationData data,FormatHelper formatHelper)
				{
					return formatHelper.timeFormatter.formatTime(data.getRouteETA());
				}
			},			
			ROUTE_WAY_POINT{
				@Override
				public CharSequence formatValue(RouteNavigationData data,FormatHelper formatHelper) {
					// A null waypoint yields an empty string rather than "null"; waypoint 3 yields
					// "3".
					Integer wp = data.getActiveWaypoint();
					return wp != null ? wp.toString() : "";
				}
			},
			ROUTE_DONT_SHOW{
				@Override
				public CharSequence formatValue(RouteNavigationData data,FormatHelper formatHelper)
				{
					// Returns the same fixed text whatever the data.
					return "--:--";
				}
			};
			/**
			 * Every constant must supply its own body, or the enum will not compile.
			 */
			public abstract CharSequence formatValue(RouteNavigationData data,FormatHelper formatHelper);

	}
}
