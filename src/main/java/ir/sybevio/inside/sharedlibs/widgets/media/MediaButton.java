/*
 * Draws a round play/stop button with a progress ring, and drives a MediaPlayer from it. A click
 * reaches performClick, which loads a delayed source, starts playback or stops it. startPlay and
 * stopPlay update the shared flags prepared, playing, loadRequested and playAfterLoad, and start
 * two animators. The button animator rotates and cross-fades the play and stop drawables, and the
 * progress animator sweeps the ring over the length of the playing range. The button and the gray
 * background ring are rendered into a cached bitmap that is rebuilt only when useCache is false,
 * while the progress arc is drawn on top at each draw. Sources arrive through
 * with(MediaDataSource): non-delayed ones are prepared at once, and delayed ones only on a click.
 */
package ir.sybevio.inside.sharedlibs.widgets.media;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Registers itself as the prepared, error and completion listener on each player it receives,
 * through setMediaPlayer.
 */
public class MediaButton extends View implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * The TRANS states last while buttonAnimator runs and are reset to NORMAL when it ends;
	 * performClick ignores clicks in any state but NORMAL.
	 */
	public enum ButtonState {
		NORMAL, TRANS_TO_PLAYING, TRANS_TO_STOPPED
	}

	/** The factor to calculate the border from the size. */
	private static final int BORDER_SCALE = 10;
	/**
	 * End value of buttonAnimator; drawButton divides the angle by it to get a 0..1 fraction, and
	 * startPlay sweeps the progress arc to one degree less than it.
	 */
	private static final float TRANS_END_DEGREE = 360f;
	/**
	 * Divisor for shrinking the drawables during a transition: at angle 360 the animating drawable
	 * is scaled to 1 - 360/500 = 0.28.
	 */
	private static final float TRANS_DEGREE_FOR_SCALE = 500f;
	private static final int TRANS_DURATION_PROGRESS_REVERSE = 300;
	private static final int TRANS_DURATION_TO_PLAYING = 350;
	private static final int TRANS_DURATION_TO_STOPPED = 450;
	/**
	 * Border in dp, used only until onSizeChanged replaces it with a tenth of the smaller side.
	 */
	private static final int DEFAULT_BORDER_SIZE = 20;
	/**
	 * Size in dp used for both sides when the parent gives neither an exact width nor an exact
	 * height.
	 */
	public static final int DESIRED_WIDTH = 40;
	private static final int progressCircleBackground = Color.parseColor("#e3e3e3");
	private static final int GRAY = Color.parseColor("#18000000");
	private static final Interpolator DECELERATE = new DecelerateInterpolator();
	private static final Interpolator LINEAR = new LinearInterpolator();
	/**
	 * The last state of pressed for detecting changes.
	 */
	private boolean lastPressedState;
	private int centerX;
	private int centerY;
	private int outerRadius;
	private RectF progressRect; // bounds for the progess drawing
	/**
	 * Offscreen copy of the button and background ring, replaced each time onDraw finds useCache
	 * false.
	 */
	private Bitmap cachedBitmap;
	private Canvas cachedCanvas;
	private ValueAnimator progressAnimator;
	private ValueAnimator buttonAnimator;
	private Paint mainPaint;
	/** the left/top/right/bottom size of the border */
	private int borderSize;
	/** the color of the ring drawn on progress */
	private int progressCircleOn = Color.parseColor("#4db5ab");
	private int buttonOnColor = Color.parseColor("#fa6562");
	/**
	 * Angle and alpha last applied to the drawables; they are 0 and 255 in the NORMAL state.
	 */
	private float buttonLastDegree;
	private int buttonLastAlpha;
	private ButtonState buttonState;
	private final PlayButtonDrawable drawablePlay = new MediaButtonPlayDrawable(Color.GRAY, 0.4f);
	private PlayButtonDrawable drawableStop = new MediaButtonStopDrawable(buttonOnColor, 0.4f);
	protected Context mContext;
	/**
	 * Cleared by size changes and by every frame and end of buttonAnimator, so the next onDraw
	 * rebuilds the bitmap.
	 */
	private boolean useCache = false;
	private final int desiredWidth;
	private MediaPlayer mediaPlayer = null;
	/**
	 * Set while prepareAsync is pending, so performClick does not start a second delayed load.
	 */
	private boolean loadRequested = false;
	private boolean prepared = false;
	private boolean playing = false;
	private boolean playAfterLoad = false; // whether start playing after loading.
	/**
	 * Playback range in milliseconds, taken from the source's AudioRange; null means the start or
	 * the end of the track.
	 */
	@Nullable
	private Integer from;
	@Nullable
	private Integer to;
	/**
	 * Kept only for delayed sources, so that performClick can create and prepare their player on a
	 * click; with() sets it to null for the other sources.
	 */
	private MediaDataSource source;

	public MediaButton(Context context) {
		super(context);
		init(context, null);
		// Assigned here, after init, because a final field can only be set in a constructor or
		// initializer.
		desiredWidth = dpToPx(DESIRED_WIDTH);
	}

	/**
	 * @param context
	 * @param attrs
	 * 		A collection of attributes, as found associated with a tag in an XML document.
	 */
	public MediaButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
		desiredWidth = dpToPx(DESIRED_WIDTH);
	}

	public MediaButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
		desiredWidth = dpToPx(DESIRED_WIDTH);
	}

	/**
	 * Called by every constructor; it sets the starting state and builds both animators with their
	 * listeners. The 2000 ms progress duration is replaced in startPlay and stopPlay.
	 */
	private void init(Context context, AttributeSet attrs) {
		this.mContext = context;
		buttonState = ButtonState.NORMAL;
		lastPressedState = false;
		// Makes touches reach performClick, which drives playback.
		setClickable(true);
		cachedCanvas = null;
		borderSize = dpToPx(DEFAULT_BORDER_SIZE);

		// initialize the main paint
		mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressAnimator = ValueAnimator.ofFloat(0f, TRANS_END_DEGREE);
		ProgressUpdateListener progressUpdateListener = new ProgressUpdateListener();
		ButtonAnimatorUpdateListener buttonUpdateListener = new ButtonAnimatorUpdateListener();
		ProgressAnimatorListener progressAnimatorListener = new ProgressAnimatorListener();
		ButtonAnimatorListener buttonAnimatorListener = new ButtonAnimatorListener();
		progressAnimator.setDuration(2000);
		progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

		progressAnimator.addUpdateListener(progressUpdateListener);
		progressAnimator.addListener(progressAnimatorListener);
		buttonAnimator = ValueAnimator.ofFloat(0f, TRANS_END_DEGREE);
		buttonAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		buttonAnimator.addUpdateListener(buttonUpdateListener);
		buttonAnimator.addListener(buttonAnimatorListener);
	}

	/**
	 * Rebuilds the cached bitmap when needed, draws it, then draws the progress arc directly,
	 * because progress frames only invalidate the view and leave the cache as it is.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if(!useCache) {
			cachedBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			cachedCanvas = new Canvas(cachedBitmap);
			drawButton();
			//draw the bg progress
			mainPaint.setStyle(Paint.Style.STROKE);
			mainPaint.setColor(progressCircleBackground);
			mainPaint.setStrokeWidth(borderSize);
			cachedCanvas.setMatrix(null);
			// For a 200 px view, outerRadius 100 and borderSize 20 give a circle of radius 80
			// stroked 20 px wide, which covers radii 70 to 90.
			cachedCanvas.drawCircle(centerX, centerY, outerRadius - borderSize, mainPaint);
			useCache = true;
		}

		if(cachedBitmap != null) {
			canvas.drawBitmap(cachedBitmap, 0, 0, mainPaint);
		}

		//draw the progress
		float progress = progressAnimator.isRunning() ? (float) progressAnimator.getAnimatedValue() : 0f;
		if(progress > 0) {
			mainPaint.setStrokeCap(Paint.Cap.BUTT);
			mainPaint.setStyle(Paint.Style.STROKE);
			mainPaint.setColor(progressCircleOn);
			mainPaint.setStrokeWidth(borderSize);
			// The arc starts at 0 degrees, the 3 o'clock position, and sweeps clockwise by
			// progress degrees.
			canvas.drawArc(progressRect, 0, progress, false, mainPaint);
		}
	}

	/**
	 * Draws into cachedCanvas, so onDraw must create that canvas first. At angle 180, alpha is 255
	 * - 127 = 128, the gray disc has half of its full radius, and both drawables have scale 1 -
	 * 180/500 = 0.64; the background drawable gets alpha 127.
	 */
	private void drawButton() {
		if(buttonState == ButtonState.NORMAL) {
			buttonLastDegree = 0;
			buttonLastAlpha = 255;

			// While playing, the resting button shows the stop drawable, which matches what the
			// next click does.
			PlayButtonDrawable drawable = playing ? drawableStop : drawablePlay;
			// only one of drawable, so just draw it normally
			drawable.setRotation(buttonLastDegree);
			drawable.setAlpha(buttonLastAlpha);
			drawable.setScale(1.0f);
			drawable.draw(cachedCanvas);
		} else {
			buttonLastDegree = (float) buttonAnimator.getAnimatedValue();
			buttonLastAlpha = 255 - (int) (255f * (buttonLastDegree / TRANS_END_DEGREE));

			// In TRANS_TO_PLAYING the play drawable fades and shrinks over the growing stop
			// drawable; TRANS_TO_STOPPED swaps the two.
			PlayButtonDrawable animatingDrawable = buttonState == ButtonState.TRANS_TO_PLAYING ? drawablePlay : drawableStop;
			PlayButtonDrawable backgroundDrawable = buttonState == ButtonState.TRANS_TO_PLAYING ? drawableStop : drawablePlay;

			mainPaint.setStyle(Paint.Style.FILL);
			mainPaint.setColor(Color.GRAY);
			mainPaint.setAlpha(buttonLastAlpha);
			float radius = (outerRadius - (borderSize * 2)) * (buttonLastDegree / TRANS_END_DEGREE);
			cachedCanvas.drawCircle(centerX, centerY, radius, mainPaint);

			animatingDrawable.setRotation(buttonLastDegree);
			animatingDrawable.setAlpha(buttonLastAlpha);
			animatingDrawable.setScale(1f - buttonLastDegree / TRANS_DEGREE_FOR_SCALE);
			backgroundDrawable.setRotation(buttonLastDegree);
			backgroundDrawable.setAlpha(255 - buttonLastAlpha);
			backgroundDrawable.setScale(1f - (TRANS_END_DEGREE - buttonLastDegree) / TRANS_DEGREE_FOR_SCALE);
			backgroundDrawable.draw(cachedCanvas);
			animatingDrawable.draw(cachedCanvas);
		}
	}

	/**
	 * The result is truncated toward zero, so 40 dp at density 1.5 gives 60 px.
	 */
	private int dpToPx(float size) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		centerX = w / 2;
		centerY = h / 2;
		outerRadius = Math.min(w, h) / 2;
		borderSize = Math.min(w, h) / BORDER_SCALE;
		// Inset by the border, so the arc stroke, which is centered on the edge of the rect, stays
		// inside the view.
		progressRect = new RectF(borderSize, borderSize, w - borderSize, h - borderSize);
		useCache = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Variables to store the measured width and measured height.
		int widthSize;
		int heightSize;
		int width;
		int height;
		// Get the width measurement mode.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Get the height measurement mode.
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Get the size of the dimensions as measured by the parent ViewGroup.
		widthSize = MeasureSpec.getSize(widthMeasureSpec);
		heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Get the size of the padding.
		int paddingV = getPaddingTop() + getPaddingBottom();
		int paddingH = getPaddingRight() + getPaddingLeft();

		// Determine the width of the View.
		if(widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
			// If the View is larger than or exactly the width/height of the parent
			// ViewGroup.
			// Set the View's width to the View size specified by the parent
			// ViewGroup (minus the padding).
			int minSize = Math.min(widthSize, heightSize);
			// A zero side falls back to the other side, so an exact 0 x 120 measures as 120 x 120.
			if(minSize == 0 && widthSize + heightSize > 0) {
				minSize = widthSize == 0 ? heightSize : widthSize;
			}
			width = paddingH + minSize;
			height = paddingV + minSize;
		} else if(widthMode == MeasureSpec.EXACTLY) {
			width = widthSize + paddingH;
			height = width;
		} else if(heightMode == MeasureSpec.EXACTLY) {
			height = heightSize + paddingV;
			width = height;
		} else {
			// When the parent ViewGroup can provide any size. Use desiredWidth.
			super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY));
			return;
		}
		// MUST call this to store the measurements
		setMeasuredDimension(width, height);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		if(pressed != lastPressedState) {
			if(pressed) {
				onPressed();
			} else {
				onReleased();
			}
		}
		lastPressedState = pressed;
	}

	private void onPressed() {
		Log.v(TAG, "pressed");
	}

	private void onReleased() {

	}


	/**
	 * Skips when nothing is playing or a stop transition already runs, so repeated stopPlay calls
	 * do not restart the animation.
	 */
	private void startTransToStopped() {
		if(this.playing && this.buttonState != ButtonState.TRANS_TO_STOPPED) {
			this.buttonState = ButtonState.TRANS_TO_STOPPED;
			buttonAnimator.setDuration(TRANS_DURATION_TO_STOPPED);
			buttonAnimator.start();
		}
	}

	/**
	 * Has no guard, and restarts buttonAnimator from 0 on each call.
	 */
	private void startTransToPlaying() {
		this.buttonState = ButtonState.TRANS_TO_PLAYING;
		buttonAnimator.setDuration(TRANS_DURATION_TO_PLAYING);
		buttonAnimator.start();
	}

	protected static final String TAG = "VIEWMOUSE";


	@Override
	public boolean performClick() {
		Log.v(TAG, "click");
		if(this.prepared && this.buttonState == ButtonState.NORMAL) {
			if(this.playing) {
				stopPlay();
			} else {
				startPlay();
			}
		} else if(!this.prepared && this.source != null && !this.loadRequested) {
			loadDelayed();
		}
		return super.performClick();
	}

	/**
	 * Does nothing without a player. Otherwise it seeks to from, or to 0, starts the player, runs
	 * the progress sweep over the duration of the range, and then starts the button transition.
	 */
	private void startPlay() {
		final int trackDuration;
		if(this.mediaPlayer == null) {
			return;
		}
		this.mediaPlayer.seekTo(this.from != null ? this.from : 0);
		this.mediaPlayer.start();
		this.playing = true;
		trackDuration = mediaPlayer.getDuration();
		// The progress duration covers only the range. For from=2000, to=5000 and a 4000ms track
		// it is 3000ms; a to past the track end is clamped to the track length, and a from past
		// the end of the range gives 0ms, so playback stops at once.
		final boolean rangeExist = this.from != null || this.to != null;
		final int playDuration;
		if(!rangeExist) {
			playDuration = trackDuration;
		} else {
			int currentFrom = this.from != null ? this.from : 0;
			int currentTo = to != null ? Math.min(to, trackDuration) : trackDuration;
			playDuration = Math.max(0, currentTo - currentFrom);
		}
		// The arc stops one degree short of a full circle.
		progressAnimator.setFloatValues(0, TRANS_END_DEGREE - 1f);
		progressAnimator.setDuration(playDuration);
		progressAnimator.setInterpolator(LINEAR);
		progressAnimator.start();
		startTransToPlaying();
	}

	/**
	 * Starts the stop transition, frees or pauses the player, and runs the arc back from its
	 * current angle to 0 over 300 ms. It is reached from clicks, from completion and when the end
	 * of the range is passed.
	 */
	public void stopPlay() {
		if(mediaPlayer == null) {
			return;
		}
		// Must run before playing is cleared, since startTransToStopped animates only while
		// playing is true.
		startTransToStopped();
		// A delayed source loses its player, so its next click goes through loadDelayed and builds
		// a new one; a ready player stays prepared and is only paused.
		if(source != null && source.isDelayed()) {
			this.release();
		} else if(mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		// Cleared before the cancel below, because cancelling fires
		// ProgressAnimatorListener.onAnimationEnd, which calls stopPlay again while playing is
		// true.
		this.playing = false;
		// Read before cancel, so the reverse run starts where the sweep was.
		Float progress = (Float) progressAnimator.getAnimatedValue();
		progressAnimator.cancel();
		progressAnimator.setFloatValues(progress, 0);
		progressAnimator.setDuration(TRANS_DURATION_PROGRESS_REVERSE);
		progressAnimator.setInterpolator(DECELERATE);
		progressAnimator.start();
	}

	@Deprecated
	public void with(final MediaPlayer mp) {
		if(mp == null) {
			return;
		}
		this.release();
		this.setMediaPlayer(mp);
		try {
			mediaPlayer.prepareAsync();
		} catch(IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Releases the previous player first, so only one player is held at a time. A non-delayed
	 * source is prepared at once and starts in onPrepared when isAutoPlay is true.
	 */
	public void with(@NonNull final MediaDataSource source) {
		this.release();
		loadRequested = false;
		// Delayed sources keep only the source, and isAutoPlay is not consulted for them. A null
		// range clears from and to, so no range of an earlier source stays.
		if(source.isDelayed()) {
			this.source = source;
			loadRequested = false;
		} else {
			this.source = null;
			setMediaPlayer(source.getMediaPlayer());
			playAfterLoad = source.isAutoPlay();
			loadMediaPlayer();
		}
		AudioRange range = source.getAudioRange();
		this.from = range != null ? range.from : null;
		this.to = range != null ? range.to : null;
	}

	/**
	 * Asks the source for a new player on each load and always plays it once prepared; source must
	 * be non-null, which performClick checks.
	 */
	private void loadDelayed() {
		release(); // free the last one
		setMediaPlayer(source.getMediaPlayer());
		playAfterLoad = true;
		loadMediaPlayer();
	}

	private void loadMediaPlayer() {
		if(this.mediaPlayer != null) {
			try {
				// Set before prepareAsync, and prepared is cleared, so clicks are ignored until
				// onPrepared.
				loadRequested = true;
				prepared = false;
				mediaPlayer.prepareAsync();
			} catch(IllegalStateException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Makes this view receive prepare, error and completion callbacks; the argument must not be
	 * null.
	 */
	private void setMediaPlayer(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
		this.mediaPlayer.setOnPreparedListener(this);
		this.mediaPlayer.setOnErrorListener(this);
		this.mediaPlayer.setOnCompletionListener(this);
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		this.prepared = true;
		loadRequested = false;
		if(playAfterLoad) {
			playAfterLoad = false;
			startPlay();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		this.prepared = false;
		loadRequested = false;

		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopPlay();
	}

	/**
	 * Stops and releases the player, ignoring exceptions from either call, then resets all four
	 * flags; source, from and to are kept.
	 */
	private void release() {
		if(mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch(Exception ignored) {
			}
			try {
				mediaPlayer.release();
			} catch(Exception ignored) {
			}
			mediaPlayer = null;
		}
		prepared = false;
		loadRequested = false;
		playing = false;
		playAfterLoad = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		release();
	}

	private boolean isPlaying() {
		return this.prepared && this.mediaPlayer != null && this.mediaPlayer.isPlaying();
	}

	/**
	 * Used the next time the progress arc is drawn.
	 */
	public void setProgressCircleOn(int color) {
		this.progressCircleOn = color;
	}

	/**
	 * Builds a new stop drawable in the given color, with the same 0.4 scale.
	 */
	public void setButtonOnColor(int color) {
		this.buttonOnColor = color;
		this.drawableStop = new MediaButtonStopDrawable(color, 0.4f);
	}

	/**
	 * isDelayed decides whether with() prepares the player at once, or getMediaPlayer is called on
	 * a click, and again on each load after a stop.
	 */
	public interface MediaDataSource {
		AudioRange getAudioRange();

		boolean isAutoPlay();

		MediaPlayer getMediaPlayer();

		boolean isDelayed();
	}

	private class ButtonAnimatorListener implements ValueAnimator.AnimatorListener {
		@Override
		public void onAnimationStart(Animator animation) {

		}

		@Override
		public void onAnimationEnd(Animator animation) {
			if(buttonState == ButtonState.TRANS_TO_STOPPED || buttonState == ButtonState.TRANS_TO_PLAYING) {
				buttonState = ButtonState.NORMAL;
			}
			useCache = false;
			invalidate();
		}

		@Override
		public void onAnimationCancel(Animator animation) {

		}

		@Override
		public void onAnimationRepeat(Animator animation) {

		}
	}

	private class ButtonAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			useCache = false;
			invalidate();
		}
	}

	private class ProgressAnimatorListener implements ValueAnimator.AnimatorListener {

		@Override
		public void onAnimationStart(Animator animation) {

		}

		@Override
		public void onAnimationEnd(Animator animation) {
			if(MediaButton.this.playing) {
				stopPlay();
				onCompletion(mediaPlayer);
			}
		}

		@Override
		public void onAnimationCancel(Animator animation) {

		}

		@Override
		public void onAnimationRepeat(Animator animation) {

		}
	}

	private class ProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			invalidate();
			if(to != null && MediaButton.this.playing && mediaPlayer != null && mediaPlayer.getCurrentPosition() >= to) {
				stopPlay();
				onCompletion(mediaPlayer);
			}
		}
	}
}
