/*
 * Stand-in for the AMap SDK class MapView, written from the app's callers (not the SDK's source).
 * A View (usable from XML) that holds an AMap. It draws no map tiles: a plain ground with the
 * circles, polylines, the phone's own position and the markers on it, placed by the Projection.
 * The info window (the adapter's view, or the marker's title over its snippet) is a live child
 * view above its marker; a tap on it is an info-window click, a tap on a marker's icon a marker
 * click, and any other tap a map click. onMapLoaded is posted on the main thread once onCreate has
 * set the map up.
 */
package com.amap.api.maps;

import java.util.HashMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

public class MapView extends FrameLayout {
	private static final String KEY_CAMERA = "com.amap.api.maps.MapView.camera";
	private static final int GROUND = 0xFFEDEAE2;
	private static final int DEFAULT_MARKER = 0xFFE53935;

	private AMap map;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final HashMap<Integer, Bitmap> icons = new HashMap<Integer, Bitmap>();
	private View infoWindow;
	private float downX;
	private float downY;

	private final Runnable loaded = new Runnable() {
		@Override
		public void run() {
			map.mapLoaded();
		}
	};

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public AMap getMap() {
		if (map == null) {
			map = new AMap(this);
		}
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
		getMap();
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CAMERA)) {
			double[] saved = savedInstanceState.getDoubleArray(KEY_CAMERA);
			map.camera = new CameraPosition.Builder().target(new LatLng(saved[0], saved[1])).zoom((float) saved[2])
					.build();
		}
		handler.post(loaded);
	}

	/** Nothing is paused or resumed: the stand-in draws only when its overlays change. */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
		CameraPosition camera = getMap().camera;
		outState.putDoubleArray(KEY_CAMERA,
				new double[] { camera.target.latitude, camera.target.longitude, camera.zoom });
	}

	public void onDestroy() {
		handler.removeCallbacks(loaded);
		hideInfoWindow();
		getMap().destroy();
		icons.clear();
	}

	void overlaysChanged() {
		requestLayout();
		invalidate();
	}

	void showInfoWindow(View window, boolean framed) {
		hideInfoWindow();
		if (window.getParent() instanceof ViewGroup) {
			((ViewGroup) window.getParent()).removeView(window);
		}
		FrameLayout frame = new FrameLayout(getContext());
		if (framed) {
			int pad = dp(6);
			frame.setPadding(pad, pad, pad, pad);
			frame.setBackgroundColor(Color.WHITE);
		}
		frame.setClickable(true);
		frame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.infoWindowTapped();
			}
		});
		frame.addView(window);
		infoWindow = frame;
		addView(frame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	View defaultInfoContents(String title, String snippet) {
		LinearLayout contents = new LinearLayout(getContext());
		contents.setOrientation(LinearLayout.VERTICAL);
		TextView titleView = new TextView(getContext());
		titleView.setText(title);
		titleView.setTextColor(Color.BLACK);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		contents.addView(titleView);
		if (snippet != null) {
			TextView snippetView = new TextView(getContext());
			snippetView.setText(snippet);
			snippetView.setTextColor(Color.DKGRAY);
			contents.addView(snippetView);
		}
		return contents;
	}

	void hideInfoWindow() {
		if (infoWindow != null) {
			removeView(infoWindow);
			infoWindow = null;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Marker marker = getMap().infoWindowMarker;
		if (infoWindow != null && marker != null) {
			Point point = map.getProjection().toScreenLocation(marker.getPosition());
			int width = infoWindow.getMeasuredWidth();
			int height = infoWindow.getMeasuredHeight();
			int bottomY = point.y - iconHeight(marker.getIcon());
			infoWindow.layout(point.x - width / 2, bottomY - height, point.x - width / 2 + width, bottomY);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(GROUND);
		Projection projection = getMap().getProjection();
		paint.setStrokeCap(Paint.Cap.ROUND);
		for (Circle circle : map.circles) {
			drawCircle(canvas, projection, circle.getCenter(), projection.metersToPixels(circle.getRadius()),
					circle.getFillColor(), circle.getStrokeColor(), circle.getStrokeWidth());
		}
		for (Polyline polyline : map.polylines) {
			if (!polyline.isVisible() || polyline.getPoints().isEmpty()) {
				continue;
			}
			Path path = new Path();
			for (int i = 0; i < polyline.getPoints().size(); i++) {
				Point point = projection.toScreenLocation(polyline.getPoints().get(i));
				if (i == 0) {
					path.moveTo(point.x, point.y);
				} else {
					path.lineTo(point.x, point.y);
				}
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(polyline.getColor());
			paint.setStrokeWidth(polyline.getWidth());
			canvas.drawPath(path, paint);
		}
		if (map.myLocation != null) {
			LatLng here = new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude());
			BitmapDescriptor icon = null;
			if (map.myLocationStyle != null) {
				drawCircle(canvas, projection, here, projection.metersToPixels(map.myLocation.getAccuracy()),
						map.myLocationStyle.getRadiusFillColor(), map.myLocationStyle.getStrokeColor(), 1);
				icon = map.myLocationStyle.getMyLocationIcon();
			}
			Point point = projection.toScreenLocation(here);
			Bitmap bitmap = icon(icon);
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2, point.y - bitmap.getHeight() / 2, null);
			} else {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0xFF1E88E5);
				canvas.drawCircle(point.x, point.y, dp(6), paint);
			}
		}
		for (Marker marker : map.markers) {
			if (!marker.isVisible()) {
				continue;
			}
			Point point = projection.toScreenLocation(marker.getPosition());
			Bitmap bitmap = icon(marker.getIcon());
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2, point.y - bitmap.getHeight(), null);
			} else {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(DEFAULT_MARKER);
				canvas.drawCircle(point.x, point.y - dp(8), dp(8), paint);
			}
		}
	}

	private void drawCircle(Canvas canvas, Projection projection, LatLng center, float radius, int fill, int stroke,
			float strokeWidth) {
		Point point = projection.toScreenLocation(center);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fill);
		canvas.drawCircle(point.x, point.y, radius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(stroke);
		paint.setStrokeWidth(strokeWidth);
		canvas.drawCircle(point.x, point.y, radius, paint);
	}

	/**
	 * Drags and pinches move nothing in this stub, unlike the AMap SDK's MapView, where they pan
	 * and zoom the map and report camera changes; here only taps are handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				tap((int) event.getX(), (int) event.getY());
			}
		}
		return true;
	}

	/** The top-most visible marker whose icon covers the point gets the tap; else the map does. */
	private void tap(int x, int y) {
		Projection projection = getMap().getProjection();
		for (int i = map.markers.size() - 1; i >= 0; i--) {
			Marker marker = map.markers.get(i);
			if (!marker.isVisible()) {
				continue;
			}
			Point point = projection.toScreenLocation(marker.getPosition());
			int halfWidth = iconWidth(marker.getIcon()) / 2;
			if (x >= point.x - halfWidth && x <= point.x + halfWidth && y >= point.y - iconHeight(marker.getIcon())
					&& y <= point.y) {
				map.markerTapped(marker);
				return;
			}
		}
		map.mapTapped(projection.fromScreenLocation(new Point(x, y)));
	}

	private Bitmap icon(BitmapDescriptor descriptor) {
		if (descriptor == null) {
			return null;
		}
		Integer id = Integer.valueOf(descriptor.getResourceId());
		if (!icons.containsKey(id)) {
			icons.put(id, BitmapFactory.decodeResource(getResources(), descriptor.getResourceId()));
		}
		return icons.get(id);
	}

	private int iconWidth(BitmapDescriptor descriptor) {
		Bitmap bitmap = icon(descriptor);
		return bitmap != null ? bitmap.getWidth() : dp(16);
	}

	private int iconHeight(BitmapDescriptor descriptor) {
		Bitmap bitmap = icon(descriptor);
		return bitmap != null ? bitmap.getHeight() : dp(16);
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}
}
