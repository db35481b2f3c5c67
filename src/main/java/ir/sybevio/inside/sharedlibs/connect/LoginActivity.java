/*
 * Sign-up and sign-in screen driven by a State machine: the fields start in CHOOSE (or a restored
 * state), button clicks and keyboard actions validate the address and password, and updateState
 * shows, hides, enables and disables views for each step. Before each server call the form moves
 * to a NET state, and the IConnectActivity callbacks read that state to return to the right form,
 * show errors or finish with RESULT_LOGGED. current and enteredEmail are the shared state;
 * onSaveInstanceState and onCreate carry both across recreation. Subclasses can swap the layout
 * and hook into view setup through the protected methods.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.R;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements IConnectActivity,
		TextView.OnEditorActionListener, LiveParentGetterFragment {

	public static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern
			.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
	/**
	 * An optional "+", an optional "0", then 3 to 10 digits: "09121234567" matches (0 plus 10
	 * digits) but "+989121234567" does not (12 digits after the plus).
	 */
	public static final Pattern VALID_PHONE_REGEX = Pattern
			.compile("^[+]?0?\\d{3,10}$", Pattern.DOTALL);
	private static final String BUNDLE_OUT_STATE = "login_activity_state";
	/**
	 * Custom action ids given to setImeActionLabel in updateState and compared in onEditorAction
	 * to tell sign-up from sign-in.
	 */
	public static final int IME_ACTION_SIGNUP = 117441315;
	public static final int IME_ACTION_SIGNIN = 117441316;
	private static final String BUNDLE_OUT_EMAIL = "login_activity_email";
	/**
	 * Result code set by finishForLogged for the caller that started this activity.
	 */
	public static final int RESULT_LOGGED = 3001;

	// UI references.
	private EditText emailText;
	private EditText password;
	private TextView informationText;
	private CoordinatorLayout coordinatorLayout;
	private ProgressBar progressBar;

	private Button signinButton;
	private Button signupButton;
	private View forgetPassword;
	private ViewGroup email_container;
	private ViewGroup password_container;
	private View separator;
	private View sendActivation;
	private TextView userIcon;
	private TextView passwordIcon;

	/**
	 * Starts at START, which has no revert case, so the first updateState call in onCreate changes
	 * only what the new state sets.
	 */
	private State current = State.START;
	/**
	 * Address shown to the user in LOGIN_AFTER_SIGNUP and used there as the login name, since the
	 * address field is hidden in that state.
	 */
	private String enteredEmail = null;

	/**
	 * Makes a single view visible or View#GONE.
	 */
	private void setVisibilityWithEffect(View v, boolean visible, boolean withEffect) {
		if (withEffect) {
			if (visible)
				expand(v);
			else
				collapse(v);
		} else
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * View#GONE or View#VISIBLE views based on flags
	 *
	 * @param emailVisible    true for making email related views visible
	 * @param passwordVisible true for making passwordRelated views visible
	 * @param loginVisible    true for making both signin button and forget password visible
	 * @param signupVisible   true for making signup button visible
	 * @param showEffect      true if expanding and collapsing effect is required
	 */
	private void setVisibility(boolean emailVisible, boolean passwordVisible, boolean loginVisible,
							   boolean signupVisible, boolean showEffect) {
		setVisibilityWithEffect(email_container, emailVisible, showEffect);
		setVisibilityWithEffect(userIcon, emailVisible, showEffect);
		setVisibilityWithEffect(password_container, passwordVisible, showEffect);
		setVisibilityWithEffect(passwordIcon, passwordVisible, showEffect);
		setVisibilityWithEffect(signinButton, loginVisible, showEffect);
		setVisibilityWithEffect(forgetPassword, loginVisible, showEffect);
		setVisibilityWithEffect(signupButton, signupVisible, showEffect);
		// The separator needs both buttons, so it is shown only when login and signup are both
		// visible, and always without animation.
		separator.setVisibility((loginVisible && signupVisible) ? View.VISIBLE : View.GONE);
	}

	/**
	 * The first tap in CHOOSE opens the sign-up form and a second tap in SIGNUP submits it; taps
	 * in any other state do nothing.
	 */
	View.OnClickListener signup_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (current == State.CHOOSE)
				updateState(State.SIGNUP);
			else if (current == State.SIGNUP) {
				check_signup();
			}
		}
	};
	/**
	 * Same two-step pattern as sign-up; LOGIN_AFTER_SIGNUP submits directly because the address is
	 * already known.
	 */
	View.OnClickListener signin_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (current == State.CHOOSE)
				updateState(State.LOGIN);
			else if (current == State.LOGIN || current == State.LOGIN_AFTER_SIGNUP) {
				check_login();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restored before updateState, because the LOGIN_AFTER_SIGNUP form reads enteredEmail to
		// pick its message.
		enteredEmail = savedInstanceState != null ?
				savedInstanceState.getString(BUNDLE_OUT_EMAIL) : null;

		// The content view must exist before findViews, and the views must exist before
		// updateState touches them.
		prepareContentView();
		// Set up the activation form.
		findViews();
		prepareViews();
		// Without a saved state the form opens at CHOOSE; a saved name is turned back into a State
		// with valueOf, which works because each State's toString equals its constant name.
		State realState = State.CHOOSE;
		if (savedInstanceState != null) {
			String state = savedInstanceState.getString(BUNDLE_OUT_STATE);
			if ($.notEmpty(state))
				realState = State.valueOf(state);
		}
		updateState(realState);

		// Runs after the form is built, so an already logged user still gets a full activity
		// before it finishes.
		checkIfLoggedAlready();
	}

	/**
	 * Finishes with RESULT_LOGGED when the User built on this context reports logged().
	 */
	private void checkIfLoggedAlready() {
		User u = new User(this);
		if (u.logged())
			finishForLogged();
	}

	/**
	 * Empty hook called after findViews and before the first updateState, so a subclass can change
	 * views before the first form is applied.
	 */
	protected void prepareViews() {
	}

	/**
	 * Returning true consumes the action; the custom ids submit whichever form matches, and
	 * IME_NULL (enter) submits according to the current state.
	 */
	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		if (actionId == LoginActivity.IME_ACTION_SIGNIN) {
			check_login();
			return true;
		}
		else if (actionId == LoginActivity.IME_ACTION_SIGNUP) {
			check_signup();
			return true;
		}
		else if (actionId == EditorInfo.IME_NULL) {
			// this is when enter key lifted
			if (current == State.SIGNUP) {
				check_signup();
				return true;
			}
			else if (current == State.LOGIN_AFTER_SIGNUP) {
				check_login();
				return true;
			}
			else if (current == State.LOGIN)
				if (textView == password) {
					check_login();
					return true;
				}
		}
		// Other actions, such as enter on the address field in LOGIN, are left to the default
		// handling, which moves focus on with IME_ACTION_NEXT.
		return false;
	}

	/**
	 * LOGGED has no case in updateState's second switch, so the call only reverts the NET state
	 * (re-enabling controls and hiding the progress bar) before the dialog shows.
	 */
	@Override
	public void onLoginSuccessful(String source) {
		// currently source is not considered.
		updateState(State.LOGGED);
		showSuccessfulLogin();
	}

	/**
	 * Works in two passes: first undo what the previous state disabled or showed, then apply the
	 * new state's views. Doing the revert first is why moving from LOGIN_NET back to LOGIN leaves
	 * the fields enabled again.
	 */
	protected void updateState(State newState) {
		State prevState = current;
		current = newState;

		// revert the controllers changed by the previous state to their default form
		switch (prevState) {
			case LOGIN:
				break;
			// Falls through on purpose: LOGIN_NET also re-enables the address field, then shares
			// the password, button and progress reset with LOGIN_NET_AFTER_SIGNUP.
			case LOGIN_NET:
				emailText.setEnabled(true);
			case LOGIN_NET_AFTER_SIGNUP:
				password.setEnabled(true);
				signinButton.setEnabled(true);
				progressBar.setVisibility(View.GONE);
				break;
			case SIGNUP_NET:
				signupButton.setEnabled(true);
				emailText.setEnabled(true);
				progressBar.setVisibility(View.GONE);
				break;
			case LOGIN_AFTER_SIGNUP:
				informationText.setVisibility(View.GONE);
				sendActivation.setVisibility(View.GONE);
				break;
		}

		// this writes current form status to the controllers.
		switch (newState) {

			// Only the initial state; onCreate moves on to CHOOSE or the restored state right
			// away.
			case START:
				email_container.setVisibility(View.GONE);
				password_container.setVisibility(View.GONE);
				break;
			case CHOOSE:
				setVisibility(false, false, true, true, true);
				break;
			case SIGNUP:
				setVisibility(true, false, false, true, true);
				// The keyboard's action key sends IME_ACTION_SIGNUP, which onEditorAction routes
				// to check_signup.
				emailText.setImeActionLabel(getString(R.string.ime_action_signup), IME_ACTION_SIGNUP);
				break;
			case LOGIN_NET:
				setVisibility(true, true, true, false, true);
				progressBar.setVisibility(View.VISIBLE);
				emailText.setEnabled(false);
				emailText.clearFocus();
				closeKeyboard();
				password.clearFocus();
				password.setEnabled(false);
				signinButton.setEnabled(false);
				break;
			case LOGIN_NET_AFTER_SIGNUP:
				setVisibility(false, true, true, false, true);
				progressBar.setVisibility(View.VISIBLE);
				closeKeyboard();
				password.clearFocus();
				password.setEnabled(false);
				signinButton.setEnabled(false);
				break;
			case SIGNUP_NET:
				setVisibility(true, false, false, true, true);
				progressBar.setVisibility(View.VISIBLE);
				emailText.setEnabled(false);
				signupButton.setEnabled(false);
				break;
			case LOGIN:
				setVisibility(true, true, true, false, true);
				// Focus goes to the address only when it is empty, so a prefilled address leaves
				// focus where it was.
				if ($.empty(emailText.getText().toString()))
					emailText.requestFocus();
				// The address field gets a plain "next" action and the password field carries the
				// sign-in action.
				emailText.setImeActionLabel(null, EditorInfo.IME_ACTION_NEXT);
				password.setImeActionLabel(getString(R.string.ime_action_signin), IME_ACTION_SIGNIN);
				break;
			case LOGIN_AFTER_SIGNUP:
				setVisibility(false, true, true, false, true);
				// setVisibility just expanded forgetPassword with the sign-in button; this
				// collapses it again, because after sign-up only the password is asked for.
				setVisibilityWithEffect(forgetPassword, false, true);
				// If enteredEmail is neither a valid email nor a valid phone, the information text
				// keeps whatever it held before.
				if (validateEmail(enteredEmail)) {
					informationText.setText(getString(R.string.signup_ok_email));
				} else if (validatePhone(enteredEmail)) {
					informationText.setText(getString(R.string.signup_ok_sms));
				}
				informationText.setVisibility(View.VISIBLE);
				sendActivation.setVisibility(View.VISIBLE);
				password.setImeActionLabel(getString(R.string.ime_action_signin), IME_ACTION_SIGNIN);
				break;
		}

	}

	/**
	 * Gets the address from the field in LOGIN or from the stored enteredEmail in
	 * LOGIN_AFTER_SIGNUP, requires a non-empty password, then switches to the matching NET state
	 * and sends the login.
	 */
	private void check_login() {
		// Local variable that shadows the field; only the LOGIN_AFTER_SIGNUP branch copies the
		// field into it.
		String enteredEmail = null;
		if (current == State.LOGIN) {
			// Reset errors.
			emailText.setError(null);

			// Store values at the time of the login attempt.
			String address = emailText.getText().toString().trim().replace(" ", "");
			boolean validEmail = validateEmail(address);
			boolean validPhone = validatePhone(address);
			// A valid phone number without a leading zero or plus gets a zero prepended, for example
			// "12345" becomes "012345". The field is updated to show it.
			if (validPhone && address.charAt(0) != '0' && address.charAt(0) != '+') {
				address = "0" + address;
				emailText.setText(address);
			}

			if (validEmail || validPhone) {
				enteredEmail = address;
			} else {
				emailText.setError(getString(R.string.error_invalid_email));
				emailText.requestFocus();
				return;
			}
			// if has error in some input type the keyboard. the field cannot be revert
			// to non-error field
			signinButton.requestFocus();
		} else if (current == State.LOGIN_AFTER_SIGNUP) {
			enteredEmail = this.enteredEmail;
		}

		// The password is not trimmed or otherwise checked beyond being non-empty.
		String pw = password.getText().toString();
		password.setError(null);
		// Check for a valid password, if the user entered one.
		if ($.empty(pw)) {
			password.setError(getString(R.string.error_invalid_password));
			password.requestFocus();
			return;
		}

		// The NET state must be set before the request, since the callbacks read it to decide
		// which form to return to.
		updateState(current == State.LOGIN ? State.LOGIN_NET : State.LOGIN_NET_AFTER_SIGNUP);
		attemptLogin(enteredEmail, pw);
	}

	/**
	 * Any failure while hiding the keyboard is printed and ignored so the state change still goes
	 * on.
	 */
	private void closeKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Normalizes the address like check_login (spaces removed, a leading zero added to a bare
	 * phone number), then either re-shows the sign-up form or sends the request with its type.
	 */
	private void check_signup() {
		// Reset errors.
		emailText.setError(null);

		// Store values at the time of the login attempt.
		String email = emailText.getText().toString().trim().replace(" ", "");
		boolean validEmail = validateEmail(email);
		boolean validPhone = validatePhone(email);
		if (validPhone && email.charAt(0) != '0' && email.charAt(0) != '+') {
			email = "0" + email;
			emailText.setText(email);
		}

		// An invalid address re-applies the SIGNUP form without setting an error on the field.
		if (!validEmail && !validPhone) {
			updateState(State.SIGNUP);
			return;
		}
		signupButton.requestFocus();

		// An address that matches both patterns counts as an email, because validEmail is checked
		// first.
		do_signup(email, validEmail ? EmailType.EMAIL : EmailType.PHONE);
	}

	/**
	 * Enters SIGNUP_NET so the address and button are disabled and the progress bar shows, then
	 * drops focus and the keyboard before sending.
	 */
	private void do_signup(String email, EmailType emailType) {

		updateState(State.SIGNUP_NET);

		// if has error in some input type the keyboard. the field cannot be
		// revert
		// to non-error field
		emailText.clearFocus();

		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		attemptSignup(email, emailType);
	}

	/**
	 * find() with a pattern anchored by ^ and $ means the whole string must match, not just a part
	 * of it.
	 */
	public static boolean validatePhone(String phone) {
		return $.notEmpty(phone) && VALID_PHONE_REGEX.matcher(phone).find();
	}

	public static boolean validateEmail(String emailAddress) {
		return $.notEmpty(emailAddress) && VALID_EMAIL_ADDRESS_REGEX.matcher(emailAddress).find();
	}

	/**
	 * The layout from getLayout must hold each of these ids, because the results are used without
	 * null checks; only the background in prepareContentView is checked.
	 */
	protected void findViews() {
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_content);
		emailText = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		email_container = (ViewGroup) findViewById(R.id.email_container);
		password_container = (ViewGroup) findViewById(R.id.password_container);
		separator = findViewById(R.id.separator);
		signinButton = (Button) findViewById(R.id.signin_button);
		signupButton = (Button) findViewById(R.id.signup_button);
		forgetPassword = findViewById(R.id.forget_password);
		sendActivation = findViewById(R.id.send_activation);
		// Hidden from the start; only the LOGIN_AFTER_SIGNUP state shows these views, and leaving
		// it hides them again.
		sendActivation.setVisibility(View.GONE);
		informationText = (TextView) findViewById(R.id.login_information);
		progressBar = (ProgressBar) findViewById(R.id.activation_downloading_progress);
		progressBar.setVisibility(View.GONE);
		userIcon = (TextView) findViewById(R.id.user_icon);
		passwordIcon = (TextView) findViewById(R.id.password_icon);

		signupButton.setOnClickListener(signup_click);
		signinButton.setOnClickListener(signin_click);
		emailText.setOnEditorActionListener(this);
		password.setOnEditorActionListener(this);
	}

	/**
	 * The theme is set before setContentView so the inflated views use it; on versions below
	 * KITKAT the manifest theme stays.
	 */
	protected void prepareContentView() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTheme(R.style.ActivationActivityTheme);
		}

		setContentView(getLayout());

		// The background view is optional in a subclass layout; prepareBackground is called only
		// when it exists.
		final ImageView background = (ImageView) findViewById(R.id.activation_background);
		if (background != null)
			prepareBackground(background);
	}

	/**
	 * Empty hook for a subclass to style the background image.
	 */
	protected void prepareBackground(ImageView background) {
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * emailType is not passed on; only the address reaches Connectivity.signup. A subclass can
	 * override this to send the request another way.
	 */
	public void attemptSignup(String email, LoginActivity.EmailType emailType) {
		new Connectivity(this, this).signup(email);
	}

	/**
	 * Each attempt builds a new Connectivity with this activity passed as both arguments.
	 */
	public void attemptLogin(String email, String password) {
		new Connectivity(this, this).signin(email, password);
	}

	public void attemptQueryActivated() {
		new Connectivity(this, this).queryActivated();
	}

	@Override
	public void onQueryProductsReceived(JSONObject object) {

	}

	/**
	 * Keeps the address that was signed up so the LOGIN_AFTER_SIGNUP form can show it and log in
	 * with it.
	 */
	@Override
	public void onSignup(String email) {
		enteredEmail = email;
		updateState(State.LOGIN_AFTER_SIGNUP);
	}

	/**
	 * The error is set before the state change, and SIGNUP_NET's revert re-enables the field that
	 * shows it.
	 */
	@Override
	public void onUserDuplicate(String email) {
		emailText.setError(getString(R.string.error_duplicate_email));
		updateState(State.SIGNUP);
	}

	/**
	 * Treated like a fresh sign-up: the stored address is replaced and the login-after-signup form
	 * is shown, with an error on the address field.
	 */
	@Override
	public void onUserNotActivated(String email) {
		enteredEmail = email;
		emailText.setError(getString(R.string.error_not_activated_email));
		updateState(State.LOGIN_AFTER_SIGNUP);
	}

	/**
	 * Returns to the sign-up form without an error message.
	 */
	@Override
	public void onUserWrong(String email) {
		updateState(State.SIGNUP);
	}

	/**
	 * Each NET state goes back to the form it came from; LOGIN_AFTER_SIGNUP drops to plain LOGIN,
	 * and any other state is left as is.
	 */
	@Override
	public void onConnectionError(int code) {
		switch (current) {
			case SIGNUP_NET:
				updateState(State.SIGNUP);
				break;
			case LOGIN_NET:
				updateState(State.LOGIN);
				break;
			case LOGIN_NET_AFTER_SIGNUP:
				updateState(State.LOGIN_AFTER_SIGNUP);
				break;
			case LOGIN_AFTER_SIGNUP:
				updateState(State.LOGIN);
				break;
		}
		// The snackbar is shown for every connection error, whatever the state.
		Snackbar.make(coordinatorLayout, R.string.connection_error, Snackbar.LENGTH_SHORT).show();
	}

	/**
	 * Same mapping as onConnectionError for the three NET states, but without a snackbar and
	 * without a LOGIN_AFTER_SIGNUP case.
	 */
	@Override
	public void onBadResponse(int code) {
		switch (current) {
			case SIGNUP_NET:
				updateState(State.SIGNUP);
				break;
			case LOGIN_NET:
				updateState(State.LOGIN);
				break;
			case LOGIN_NET_AFTER_SIGNUP:
				updateState(State.LOGIN_AFTER_SIGNUP);
				break;
		}
	}

	@Override
	public void productReceived(Product old, Product now) {

	}

	@Override
	public void onMessageReceived(String message, HashMap<String, String> server_response) {
		Log.v(getClass().getName(), "message received : " + message);
		String title = server_response.get("title");
		// A missing title becomes an empty one; the dialog's single button uses a fixed label.
		if (title == null) title = "";
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("تایید", null)
				.show();
	}

	/**
	 * Reached both from checkIfLoggedAlready and from the success dialog.
	 */
	protected void finishForLogged() {
		setResult(RESULT_LOGGED);
		finish();
	}

	/**
	 * Back from an open sign-up or login form returns to CHOOSE; in any other state it takes the
	 * default action.
	 */
	@Override
	public void onBackPressed() {
		if (current == State.SIGNUP || current == State.LOGIN)
			updateState(State.CHOOSE);
		else
			super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The state is saved by name and restored in onCreate with State.valueOf. A request does not
		// outlive this activity, so a NET state is saved as the form it was sent from. The address
		// is saved only when it is non-empty.
		State saved = current == State.LOGIN_NET ? State.LOGIN
				: current == State.LOGIN_NET_AFTER_SIGNUP ? State.LOGIN_AFTER_SIGNUP
				: current == State.SIGNUP_NET ? State.SIGNUP : current;
		outState.putString(BUNDLE_OUT_STATE, saved.toString());
		if ($.notEmpty(enteredEmail))
			outState.putString(BUNDLE_OUT_EMAIL, enteredEmail);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Subclasses may return another layout, but it must have every id that findViews looks up.
	 */
	@LayoutRes
	protected int getLayout() {
		return R.layout.activation_login_activity;
	}

	protected void showInvalidLogin() {
		new AlertDialog.Builder(this)
				.setPositiveButton(getString(R.string.alert_ok), null)
				.setTitle(getString(R.string.dialog_invalid_login_title))
				.setMessage(getString(R.string.dialog_invalid_login_text)).show();
	}

	/**
	 * Both the button callback and the dismiss listener call finishForLogged, so closing the
	 * dialog in any way ends the activity.
	 */
	protected void showSuccessfulLogin() {
		new MaterialDialog.Builder(this)
				.title(getString(R.string.dialog_successful_login_title))
				.positiveText(getString(R.string.alert_ok))
				.content(getString(R.string.dialog_successful_login_text))
				.onAny(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						finishForLogged();
					}
				})
				.dismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finishForLogged();
					}
				})
				.build()
				.show();
	}

	/**
	 * The stored user is logged out in any state; the form is reset, and the password cleared with
	 * an error, only while a login request is in flight.
	 */
	@Override
	public void onInvalidCredential() {
		User u = new User(this);
		u.logout();
		if (current == State.LOGIN_NET || current == State.LOGIN_NET_AFTER_SIGNUP) {
			updateState(current == State.LOGIN_NET ? State.LOGIN : State.LOGIN_AFTER_SIGNUP);
			showInvalidLogin();
			password.setError(getString(R.string.dialog_invalid_login_text));
			password.setText("");
		}
	}

	protected View getForgetPassword() {
		return forgetPassword;
	}

	@Override
	public AppCompatActivity getCurrentActivity() {
		return this;
	}

	/**
	 * Each constant's string equals its identifier, so toString gives the same text that valueOf
	 * reads back in onCreate.
	 */
	protected enum State {
		START("START"),
		CHOOSE("CHOOSE"),
		SIGNUP("SIGNUP"),
		SIGNUP_NET("SIGNUP_NET"),
		LOGIN_AFTER_SIGNUP("LOGIN_AFTER_SIGNUP"),
		LOGIN("LOGIN"),
		LOGIN_NET("LOGIN_NET"),
		LOGIN_NET_AFTER_SIGNUP("LOGIN_NET_AFTER_SIGNUP"),
		LOGGED("LOGGED");

		private final String name;

		private State(String s) {
			name = s;
		}

		/**
		 * Compares the stored string exactly, case included.
		 */
		public boolean equalsName(String otherName) {
			// (otherName == null) check is not needed because name.equals(null) returns false
			return otherName != null && name.equals(otherName);
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

	/**
	 * The two address kinds told apart by validateEmail and validatePhone.
	 */
	public enum EmailType {EMAIL, PHONE}

	/**
	 * Grows the view from almost zero to its measured height while fading it in, then leaves its
	 * height as WRAP_CONTENT.
	 */
	public static void expand(final View v) {
		v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The duration is height in dp times 2 ms: 96 px at density 2 is 48 dp, giving 96 ms.
		final int targetHeight = v.getMeasuredHeight();

		// Height 1 rather than 0, set before showing, so the view starts almost collapsed instead
		// of at full size.
		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// At the last frame the height becomes WRAP_CONTENT, so later content changes
				// still resize the view.
				v.getLayoutParams().height = interpolatedTime == 1
						? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (targetHeight * interpolatedTime);
				v.setAlpha(interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Expansion speed of 0.5dp/ms
		a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density) * 2);
		a.setInterpolator(new DecelerateInterpolator());
		v.startAnimation(a);
	}

	/**
	 * Shrinks the view from its last measured height to zero while fading it out, then sets it
	 * GONE.
	 */
	public static void collapse(final View v) {
		// Uses the last measurement, so a view not yet laid out has height 0 and a zero duration.
		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// At the end the view is made GONE instead of keeping height 0; expand measures
				// again and resets the height when it is shown next.
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					v.setAlpha(1 - interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Collapse speed of 0.5dp/ms
		a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density) * 2);
		a.setInterpolator(new DecelerateInterpolator());
		v.startAnimation(a);
	}

	/**
	 * Email is checked before phone; null, or an address that matches neither pattern, gives null.
	 */
	public static EmailType getAddressType(String enteredEmail) {
		return (enteredEmail == null ? null
				: (validateEmail(enteredEmail) ? EmailType.EMAIL
				: (validatePhone(enteredEmail) ? EmailType.PHONE
				: null)));
	}
}
