/*
 * Lets the user pick a coordinate as degrees, minutes and thousandths of a minute, plus a
 * direction that carries its own largest allowed angle. The minute fraction is spread over three
 * single-digit wheels, which getCurrentAngle and setCurrentAngle join into one millis value of 0
 * to 999 and split back out. Listeners on every wheel pull the shown angle back to the current
 * direction's maximum whenever it goes past it. setDirections replaces the list and resets all
 * wheels to zero with those listeners detached.
 */
package it.brinotor.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import it.brinotor.resources.R;

import java.util.HashMap;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class CoordinatesWheel extends FrameLayout {
	private WheelView degreeWheel,minuteWheel,tenthWheel,hundrethWheel,thousandthWheel;
	private WheelView directionWheel;

	/**
	 * Text size in pixels: 16 unless the first CoordinatesWheel styleable attribute gives a
	 * dimension.
	 */
	private int textSize = 16;
	
	private Direction[]directions;
	/**
	 * Name to wheel index, used by setCurrentDirection; if two names are the same, the later index
	 * wins.
	 */
	private HashMap<String,Integer> directionsMap;
	
	private OnWheelChangedListener directionChangeListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (oldValue != newValue){ 
				Direction oldDirection = CoordinatesWheel.this.directions[oldValue];
				Direction newDirection = CoordinatesWheel.this.directions[newValue];
				// Only a move to a direction with a smaller maximum can leave the angle out of
				// range, e.g. moving from a 179° limit to an 89° limit with 120° shown clamps to
				// 89°.
				if (newDirection.maxAngle.compareTo(oldDirection.maxAngle)< 0){
					Angle angle = CoordinatesWheel.this.getCurrentAngle();
					if (angle.compareTo(newDirection.maxAngle) > 0 ){
						// The clamp turns the wheels itself, so the listeners are removed around
						// it to keep maxAngleChecker from reacting to each of those turns.
						disableListeners();
						CoordinatesWheel.this.setCurrentAngle(newDirection.maxAngle,true);
						enableListeners();
					}
				}
			}
		}
	};

	private OnWheelChangedListener maxAngleChecker = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			Angle angle = CoordinatesWheel.this.getCurrentAngle();
			// Compares against the direction shown now, e.g. with a maximum of 90° 0.000', moving
			// the degree wheel to 90 with minutes at 30 gives 5430000 > 5400000, so every wheel
			// jumps to the maximum.
			Direction direction = CoordinatesWheel.this.directions[CoordinatesWheel.this.directionWheel.getCurrentItem()];
			if (angle.compareTo(direction.maxAngle) > 0){
				CoordinatesWheel.this.setCurrentAngle(direction.maxAngle,true);
			}
		}
	};
	
	public CoordinatesWheel(Context context) {
		super(context);
		init(context);
	}

	public CoordinatesWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context,attrs);
		init(context);
	}
	
	public CoordinatesWheel(Context context,AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context,attrs);
		init(context);
	}
	
	private void initAttrs(Context context,AttributeSet attrs){
		TypedArray array = context.obtainStyledAttributes(attrs,R.styleable.CoordinatesWheel);
		textSize = array.getDimensionPixelSize(0, textSize);
		array.recycle();
	}
	
	private void init(Context context) {
		 View main = LayoutInflater.from(context).inflate(R.layout.coordinates_wheel,null);
		 degreeWheel  = ((WheelView)main.findViewById(R.id.degreeWheel));
		 minuteWheel  = ((WheelView)main.findViewById(R.id.minuteWheel));
		 tenthWheel  = ((WheelView)main.findViewById(R.id.tenthWheel));
		 hundrethWheel  = ((WheelView)main.findViewById(R.id.hundrethWheel));
		 thousandthWheel  = ((WheelView)main.findViewById(R.id.thousandthWheel));
		 directionWheel = ((WheelView)main.findViewById(R.id.directionWheel));

		 setWheelAdapter(minuteWheel, 0, 59, "%d.");
		 setWheelAdapter(tenthWheel, 0, 9, "%d");
		 setWheelAdapter(hundrethWheel, 0, 9, "%d");
		 setWheelAdapter(thousandthWheel, 0, 9, "%d'");

		 // A single placeholder direction whose limit, 179° 59.999', is the largest value the
		 // wheels can show, so nothing is clamped until real directions are set.
		 setDirections(new Direction[]{new Direction("-",new Angle(179, 59, 999))});
		 
		 addView(main);

		 requestLayout();
	}
	
	private void setWheelAdapter(WheelView view, int min,int max, String format){
		 NumericWheelAdapter adapter;
		 adapter = new NumericWheelAdapter(getContext(), min, max, format);
		 adapter.setTextSize(textSize);
		 view.setViewAdapter(adapter);
	}
	
	public Angle getCurrentAngle(){
		 int millis = 0;
		 // The three digit wheels become one number, e.g. thousandths 4, hundredths 2 and tenths 7
		 // give 724.
		 millis += thousandthWheel.getCurrentItem();
		 millis += hundrethWheel.getCurrentItem()*10;
		 millis += tenthWheel.getCurrentItem()*100;
		 int minutes = minuteWheel.getCurrentItem();
		 int degrees = degreeWheel.getCurrentItem();
		 Angle angle = new Angle(degrees,minutes,millis);
		 return angle;
	}

	public String getCurrentDirectionName(){
		 String direction = this.directions[directionWheel.getCurrentItem()].name;
		 return direction;
	}
	
	public void setDirections(Direction[]directions){
		if (directions != null && directions.length!=0){
			this.directions = directions;
			disableListeners();

			directionsMap = new HashMap<String,Integer>(directions.length);
			int i = 0;
			for (Direction direction : directions){
				directionsMap.put(direction.name, i++);
			}

			ArrayWheelAdapter<Direction> adapter = new ArrayWheelAdapter<Direction>(getContext(), directions);
			adapter.setTextSize(textSize);
			directionWheel.setViewAdapter(adapter);

			setWheelAdapter(degreeWheel, 0, directions[0].maxAngle.degrees, "%d°");

			// The reset runs while the listeners are detached, so no clamping happens during it.
			directionWheel.setCurrentItem(0);
			degreeWheel.setCurrentItem(0);
			minuteWheel.setCurrentItem(0);
			tenthWheel.setCurrentItem(0);
			hundrethWheel.setCurrentItem(0);
			thousandthWheel.setCurrentItem(0);

			enableListeners();
		}
	}
	
	private void enableListeners(){
		directionWheel.addChangingListener(directionChangeListener);
		degreeWheel.addChangingListener(maxAngleChecker);
		minuteWheel.addChangingListener(maxAngleChecker);
		tenthWheel.addChangingListener(maxAngleChecker);
		hundrethWheel.addChangingListener(maxAngleChecker);
		thousandthWheel.addChangingListener(maxAngleChecker);
	}

	private void disableListeners(){
		directionWheel.removeChangingListener(directionChangeListener);
		degreeWheel.removeChangingListener(maxAngleChecker);
		minuteWheel.removeChangingListener(maxAngleChecker);
		tenthWheel.removeChangingListener(maxAngleChecker);
		hundrethWheel.removeChangingListener(maxAngleChecker);
		thousandthWheel.removeChangingListener(maxAngleChecker);
	}
	
	public void setCurrentAngle(Angle angle,boolean animated){
		// Expects millis from 0 to 999 and splits it into digits, e.g. 724 gives tenths 7,
		// hundredths 2 and thousandths 4.
		int tenths = angle.millis / 100;
		int hundreths = (angle.millis / 10)%10;
		int thousands = (angle.millis)%10;
		 degreeWheel.setCurrentItem(angle.degrees,animated);
		 minuteWheel.setCurrentItem(angle.minutes,animated);
		 tenthWheel.setCurrentItem(tenths,animated);
		 hundrethWheel.setCurrentItem(hundreths,animated);
		 thousandthWheel.setCurrentItem(thousands,animated);
	}
	
	public void setCurrentDirection(String direction){
		Integer index = null;
		if (directionsMap!=null)
			index = directionsMap.get(direction);
		// An unknown name leaves the wheel unchanged.
		if (index!=null){
			directionWheel.setCurrentItem(index);
		}
	}
	
	public static class Direction{
		String name;
		Angle maxAngle;
		public Direction(String name,Angle angle){
			this.name = name;
			this.maxAngle = angle;
		}
		public String toString(){
			return name;
		}
	}

	/**
	 * Degrees, minutes and thousandths of a minute; millis here counts fractions of a minute, not
	 * time.
	 */
	public static class Angle implements Comparable<Angle>{
		int degrees;
		int minutes;
		int millis;
		public Angle(int degrees, int minutes,int millis){
			this.degrees = degrees;
			this.minutes = minutes;
			this.millis = millis;
		}
		
		public int compareTo(Angle ang){
			// Flattens both angles to thousandths of a minute, e.g. 12° 30.5' is 12*60000 +
			// 30*1000 + 500 = 750500, and the difference carries the sign of their order.
			int myvalue = degrees*60000 + minutes *1000 + millis ;
			int anothervalue = ang.degrees * 60000 + ang.minutes *1000 + ang.millis;
			return myvalue - anothervalue;
		}

		public int getDegrees(){
			return degrees;			
		}
		
		public int getMinutes(){
			return minutes;
		}
		
		public int getMillis(){
			return millis;
		}
		
	}
	
}
