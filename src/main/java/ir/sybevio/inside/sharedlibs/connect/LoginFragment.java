/*
 * Runs the login and signup screen as a state machine over the `State` values. `updateState` is
 * the only place that shows, hides, enables or disables the views. The button, IME and back
 * handlers validate input and move between states. After validation, `check_login` and
 * `check_signup` hand the network work to the host activity through `attemptLogin` and
 * `attemptSignup`. The host reports the outcome through `onSignup`, `onDuplicate`, `notActivated`,
 * `invalidCredential`, `onConnectionError`, `onBadResponse` and `onLoginSuccessful`. The view
 * fields must be bound in `onCreateView` before any of these run. `onAttach` must have received a
 * host implementing the callback interface.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginFragment extends Fragment implements IConnectFragment, TextView.OnEditorActionListener {
	/**
	 * Each `_NET` state means a request is in flight, with its inputs disabled and the progress
	 * bar shown. Each stored name equals the constant's identifier, so `toString` output can be
	 * parsed back with `State.valueOf` in `onCreateView`.
	 */
	public enum State {START("START"), CHOOSE("CHOOSE"), SIGNUP("SIGNUP"), SIGNUP_NET("SIGNUP_NET"),
		LOGIN_AFTER_SIGNUP("LOGIN_AFTER_SIGNUP"), LOGIN("LOGIN"), LOGIN_NET("LOGIN_NET"), LOGIN_NET_AFTER_SIGNUP("LOGIN_NET_AFTER_SIGNUP"), LOGGED("LOGGED");

		private final String name;

		State(final String name){
			this.name = name;
		}

		public String toString(){
			return name;
		}

		/**
		 * Returns false for null instead of throwing.
		 */
		public boolean equalsName(final String otherName){
			return otherName != null && name.equals(otherName);
		}
	}

	/**
	 * When an address matches both patterns, it is treated as `EMAIL`, because `check_signup` and
	 * `getAddressType` test the email pattern first.
	 */
	public enum EmailType {EMAIL, PHONE}

	@NonNull
	private static final String BUNDLE_OUT_STATE = "loginfragment_state";
	@NonNull
	private static final String BUNDLE_OUT_EMAIL = "loginfragment_email";

	/**
	 * Custom action ids passed to `setImeActionLabel`; `onEditorAction` compares against them to
	 * tell a submit from the keyboard apart from `EditorInfo` actions.
	 */
	public static final int IME_ACTION_SIGNUP = 117441315;
	public static final int IME_ACTION_SIGNIN = 117441316;

	@NonNull
	private State current = State.START;

	@Nullable
	private TextView informationText;

	@Nullable
	private OnActivityFragmentInteraction mListener;
	@Nullable
	private Context context;
	@Nullable
	private EditText emailText, password;
	@Nullable
	private View separator, forgetPassword, sendActivation;
	@Nullable
	private Button signinButton, signupButton;
	@Nullable
	private ProgressBar progressBar;

	@Nullable
	private ViewGroup email_container, password_container;
	/**
	 * Address confirmed by the host after signup or a not-activated reply. In `LOGIN_AFTER_SIGNUP`
	 * the email field is hidden, so this value is both the login address and the input for
	 * choosing the notice text.
	 */
	@Nullable
	private String enteredEmail = null;

	public LoginFragment(){
	}

	public static LoginFragment newInstance(){
		LoginFragment fragment = new LoginFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Only the address is restored here; the saved state is applied in `onCreateView`, because
		// `updateState` needs the views.
		if(savedInstanceState != null){
			enteredEmail = savedInstanceState.getString(BUNDLE_OUT_EMAIL);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState){
		outState.putString(BUNDLE_OUT_STATE, current.toString());
		// An empty address is not written, so `onCreate` reads null for it after recreation.
		if($.notEmpty(enteredEmail))
			outState.putString(BUNDLE_OUT_EMAIL, enteredEmail);
		super.onSaveInstanceState(outState);
	}

	@LayoutRes
	protected int getLayout(){
		return R.layout.activation_fragment_login;
	}

	public View onCreateView(@NonNull final LayoutInflater inflater, final
	ViewGroup container, @Nullable final Bundle savedInstanceState){
		View view = inflater.inflate(getLayout(), container, false);
		emailText = view.findViewById(R.id.email);
		password = view.findViewById(R.id.password);

		email_container = (RelativeLayout) view.findViewById(R.id.email_container);
		password_container = (RelativeLayout) view.findViewById(R.id.password_container);
		separator = view.findViewById(R.id.separator);

		signinButton = view.findViewById(R.id.signin_button);
		signupButton = view.findViewById(R.id.signup_button);
		forgetPassword = view.findViewById(R.id.forget_password);
		sendActivation = view.findViewById(R.id.send_activation);
		sendActivation.setVisibility(View.GONE);

		informationText = view.findViewById(R.id.login_information);

		progressBar = view.findViewById(R.id.activation_downloading_progress);
		progressBar.setVisibility(View.GONE);

		signupButton.setOnClickListener(signup_click);
		signinButton.setOnClickListener(signin_click);

		emailText.setOnEditorActionListener(this);
		password.setOnEditorActionListener(this);

		// Subclass hook; it runs after every field is bound but before the first `updateState`.
		prepareViews(view);

		// Falls back to `CHOOSE` when nothing was saved. Since `current` is still `START`, none of
		// the re-enable branches in `updateState` fire on this first call.
		State state = State.CHOOSE;
		if(savedInstanceState != null){
			String s = savedInstanceState.getString(BUNDLE_OUT_STATE);
			if($.notEmpty(s))
				state = State.valueOf(s);
		}
		updateState(state);
		return view;
	}

	protected void prepareViews(View view){

	}

	/**
	 * The first press in `CHOOSE` reveals the email field. A press in `SIGNUP` validates and
	 * submits. Presses in any other state are ignored.
	 */
	View.OnClickListener signup_click = new View.OnClickListener(){
		public void onClick(View v){
			if(current == State.CHOOSE){
				updateState(State.SIGNUP);
			} else if(current == State.SIGNUP){
				check_signup();
			}
		}
	};

	/**
	 * The first press in `CHOOSE` opens the login form. A press in `LOGIN` or `LOGIN_AFTER_SIGNUP`
	 * validates and submits.
	 */
	View.OnClickListener signin_click = new View.OnClickListener(){
		public void onClick(View v){
			if(current == State.CHOOSE){
				updateState(State.LOGIN);
			} else if(current == State.LOGIN || current == State.LOGIN_AFTER_SIGNUP){
				check_login();
			}
		}
	};

	/**
	 * Custom ids come from the action labels set in `updateState`. `IME_NULL` (an Enter key) is
	 * routed by state. In `LOGIN`, Enter submits only from the password field, so Enter in the
	 * email field falls through. Returning true consumes the event.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
		if(actionId == IME_ACTION_SIGNIN){
			check_login();
			return true;
		} else if(actionId == IME_ACTION_SIGNUP){
			check_signup();
			return true;
		} else if(actionId == EditorInfo.IME_NULL){
			if(current == State.SIGNUP){
				check_signup();
				return true;
			} else if(current == State.LOGIN_AFTER_SIGNUP){
				check_login();
				return true;
			} else if(current == State.LOGIN && v == password){
				check_login();
				return true;
			}
		}
		return false;
	}

	public void onLoginSuccessful(String source){
		updateState(State.LOGGED);
	}

	/**
	 * First undoes what the previous state changed (re-enabling inputs and hiding progress after a
	 * `_NET` state, or hiding the signup notice), then configures the new state. For example,
	 * going from `LOGIN_NET` to `LOGIN` re-enables email, password and sign-in, hides progress,
	 * then shows email, password and sign-in with sign-up hidden.
	 */
	protected void updateState(@NonNull State newState){
		State prev = current;
		current = newState;

		if(prev == State.LOGIN_NET){
			emailText.setEnabled(true);
			password.setEnabled(true);
			signinButton.setEnabled(true);
			progressBar.setVisibility(View.GONE);
		} else if(prev == State.SIGNUP_NET){
			signupButton.setEnabled(true);
			emailText.setEnabled(true);
			progressBar.setVisibility(View.GONE);
		} else if(prev == State.LOGIN_NET_AFTER_SIGNUP){
			password.setEnabled(true);
			signinButton.setEnabled(true);
			progressBar.setVisibility(View.GONE);
		} else if(prev == State.LOGIN_AFTER_SIGNUP){
			informationText.setVisibility(View.GONE);
			sendActivation.setVisibility(View.GONE);
		}

		// `START` and `LOGGED` have no case, so entering them only applies the reset of the
		// previous state.
		switch(newState){
			case CHOOSE:
				setVisibility(false, false, true, true);
				break;
			case SIGNUP:
				setVisibility(true, false, false, true);
				emailText.setImeActionLabel(getString(R.string.ime_action_signup), IME_ACTION_SIGNUP);
				break;
			case SIGNUP_NET:
				setVisibility(true, false, false, true);
				progressBar.setVisibility(View.VISIBLE);
				emailText.setEnabled(false);
				signupButton.setEnabled(false);
				break;
			case LOGIN:
				setVisibility(true, true, true, false);
				// Focus moves to the email field only when it is empty, so a prefilled address
				// leaves focus where it is.
				if($.empty(emailText.getText().toString()))
					emailText.requestFocus();
				emailText.setImeActionLabel(null, EditorInfo.IME_ACTION_NEXT);
				password.setImeActionLabel(getString(R.string.ime_action_signin), IME_ACTION_SIGNIN);
				break;
			case LOGIN_NET:
				setVisibility(true, true, true, false);
				progressBar.setVisibility(View.VISIBLE);
				emailText.setEnabled(false);
				emailText.clearFocus();
				closeKeyboard();
				password.clearFocus();
				password.setEnabled(false);
				signinButton.setEnabled(false);
				break;
			case LOGIN_NET_AFTER_SIGNUP:
				setVisibility(false, true, true, false);
				progressBar.setVisibility(View.VISIBLE);
				closeKeyboard();
				password.clearFocus();
				password.setEnabled(false);
				signinButton.setEnabled(false);
				break;
			case LOGIN_AFTER_SIGNUP:
				setVisibility(false, true, true, false);
				// The notice is chosen by the format of the stored address. If it matches neither
				// pattern, the text is left as it was.
				if(validateEmail(enteredEmail))
					informationText.setText(getString(R.string.signup_ok_email));
				else if(validatePhone(enteredEmail))
					informationText.setText(getString(R.string.signup_ok_sms));
				informationText.setVisibility(View.VISIBLE);
				sendActivation.setVisibility(View.VISIBLE);
				password.setImeActionLabel(getString(R.string.ime_action_signin), IME_ACTION_SIGNIN);
				break;
		}
	}

	/**
	 * The forget-password link follows the sign-in button. The separator shows only when both
	 * buttons are visible, which among the handled states is only `CHOOSE`.
	 */
	private void setVisibility(boolean email, boolean password, boolean signin, boolean signup){
		email_container.setVisibility(email ? View.VISIBLE : View.GONE);
		password_container.setVisibility(password ? View.VISIBLE : View.GONE);
		signinButton.setVisibility(signin ? View.VISIBLE : View.GONE);
		forgetPassword.setVisibility(signin ? View.VISIBLE : View.GONE);
		signupButton.setVisibility(signup ? View.VISIBLE : View.GONE);
		separator.setVisibility(signin && signup ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onAttach(Context context){
		super.onAttach(context);
		this.context = context;
		// A host that does not implement the callback interface makes attach fail immediately.
		if(context instanceof OnActivityFragmentInteraction){
			mListener = (OnActivityFragmentInteraction) context;
		} else{
			throw new RuntimeException(context.toString()
					+ " must implement OnActivityFragmentInteraction");
		}
	}

	public void onDetach(){
		super.onDetach();
		// With the listener cleared, a later submit skips `attemptLogin` and `attemptSignup`
		// through their null checks.
		context = null;
		mListener = null;
	}

	private void check_login(){
		String email = null;
		// In `LOGIN` the address is read from the field. In `LOGIN_AFTER_SIGNUP` it comes from
		// `enteredEmail`, since the field is hidden.
		if(current == State.LOGIN){
			emailText.setError(null);
			// Inner spaces are removed too; for example "912 345 6789" becomes "9123456789".
			email = emailText.getText().toString().trim().replace(" ", "");
			boolean cancel = false;
			boolean isEmail = validateEmail(email);
			boolean isPhone = validatePhone(email);
			if(isPhone){
				// A phone number without a leading 0 or + gets a 0 prefix, which is written back
				// to the field: "9123456789" becomes "09123456789".
				if(email.charAt(0) != '0' && email.charAt(0) != '+'){
					email = '0' + email;
					emailText.setText(email);
				}
			}
			if(!isEmail && !isPhone){
				emailText.setError(getString(R.string.error_invalid_email));
				cancel = true;
				emailText.requestFocus();
			}
			if(!cancel){
				signinButton.requestFocus();
			} else{
				return;
			}
		} else if(current == State.LOGIN_AFTER_SIGNUP){
			email = enteredEmail;
		}
		String password_str = password.getText().toString();
		password.setError(null);

		boolean cancel = false;
		if($.empty(password_str)){
			password.setError(getString(R.string.error_invalid_password));
			cancel = true;
			password.requestFocus();
		}
		if(cancel)
			return;

		// The state switches before the host is called, so the inputs are already disabled while
		// the request runs.
		updateState((current == State.LOGIN ? State.LOGIN_NET : State.LOGIN_NET_AFTER_SIGNUP));
		if(mListener != null){
			mListener.attemptLogin(email, password_str);
		}
	}

	private void closeKeyboard(){
		try{
			// The context is null after detach. Any failure here is caught and printed, so hiding
			// the keyboard never aborts the caller.
			InputMethodManager imm = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
			imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same normalisation as `check_login`, but an invalid address sets no field error;
	 * `onWrong` only returns to `SIGNUP`.
	 */
	private void check_signup(){
		emailText.setError(null);
		String email = emailText.getText().toString().trim().replace(" ", "");
		boolean cancel = false;

		boolean isEmail = validateEmail(email);
		boolean isPhone = validatePhone(email);
		if(isPhone){
			if(email.charAt(0) != '0' && email.charAt(0) != '+'){
				email = '0' + email;
				emailText.setText(email);
			}
		}
		if(!isEmail && !isPhone){
			onWrong(email);
			cancel = true;
		}
		if(!cancel){
			signupButton.requestFocus();
			do_signup(email, isEmail ? EmailType.EMAIL : EmailType.PHONE);
		}
	}

	private void do_signup(String enteredEmail, EmailType type){
		// Entering `SIGNUP_NET` first disables the field and button, then the keyboard is hidden
		// just as `closeKeyboard` does.
		updateState(State.SIGNUP_NET);
		emailText.clearFocus();
		try{
			InputMethodManager imm = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
			imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
		} catch(Exception e){
			e.printStackTrace();
		}
		if(mListener != null)
			mListener.attemptSignup(enteredEmail, type);
	}

	/**
	 * The phone pattern is an optional +, an optional 0, then 3 to 10 digits across the whole
	 * string. "09123456789" matches as 0 followed by 10 digits. "+989123456789" fails, because 12
	 * digits follow the +. The email pattern requires a final dot and 2 to 6 letters, ignoring
	 * case.
	 */
	public final static Pattern VALID_PHONE_REGEX = Pattern.compile("^[+]?0?\\d{3,10}$", Pattern.DOTALL);
	public final static Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

	public static boolean validatePhone(String phone){
		if($.notEmpty(phone)){
			Matcher matcher = VALID_PHONE_REGEX.matcher(phone);
			return matcher.find();
		}
		return false;
	}

	public static boolean validateEmail(String emailStr){
		if($.notEmpty(emailStr)){
			Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr);
			return matcher.find();
		}
		return false;
	}

	/**
	 * Returns null when the address matches neither pattern.
	 */
	public static EmailType getAddressType(String address){
		if(validateEmail(address))
			return EmailType.EMAIL;
		else if(validatePhone(address))
			return EmailType.PHONE;
		else return null;
	}

	/**
	 * Called by the host after a successful signup; it stores the address and switches to a
	 * password-only login with the notice shown.
	 */
	public void onSignup(String enteredEmail){
		this.enteredEmail = enteredEmail;
		updateState(State.LOGIN_AFTER_SIGNUP);
	}

	/**
	 * Returning to `SIGNUP` from `SIGNUP_NET` re-enables the email field, where the error is now
	 * shown.
	 */
	public void onDuplicate(String email){
		emailText.setError(getString(R.string.error_duplicate_email));
		updateState(State.SIGNUP);
	}

	/**
	 * Uses the same password-only login as after signup, with an error on the hidden email field.
	 */
	public void notActivated(String enteredEmail){
		this.enteredEmail = enteredEmail;
		emailText.setError(getString(R.string.error_not_activated_email));
		updateState(State.LOGIN_AFTER_SIGNUP);
	}

	/**
	 * Returns true only when it handled the press: `SIGNUP` or `LOGIN` goes back to `CHOOSE`.
	 * Every other state leaves the press to the host.
	 */
	@Override
	public boolean onBackPressed(){
		if(current == State.SIGNUP || current == State.LOGIN){
			updateState(State.CHOOSE);
			return true;
		}
		return false;
	}

	/**
	 * Rolls each request state back to its form; `LOGIN_AFTER_SIGNUP` falls back to the full
	 * `LOGIN` form. Other states keep their state, but the toast is always shown.
	 */
	@Override
	public void onConnectionError(int code){
		switch(current){
			case LOGIN_AFTER_SIGNUP:
				updateState(State.LOGIN);
				break;
			case LOGIN_NET:
				updateState(State.LOGIN);
				break;
			case LOGIN_NET_AFTER_SIGNUP:
				updateState(State.LOGIN_AFTER_SIGNUP);
				break;
			case SIGNUP_NET:
				updateState(State.SIGNUP);
				break;
		}
		Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Ignored unless a login request is in flight. It returns to the matching form, shows the
	 * dialog and clears the password.
	 */
	public void invalidCredential(){
		if(current == State.LOGIN_NET || current == State.LOGIN_NET_AFTER_SIGNUP){
			updateState(current == State.LOGIN_NET ? State.LOGIN : State.LOGIN_AFTER_SIGNUP);
			showInvalidLogin();
			password.setError(getString(R.string.dialog_invalid_login_text));
			password.setText("");
		}
	}

	protected void showInvalidLogin(){
		new AlertDialog.Builder(context)
				.setPositiveButton(getString(R.string.alert_ok), null)
				.setTitle(getString(R.string.dialog_invalid_login_title))
				.setMessage(getString(R.string.dialog_invalid_login_text))
				.show();
	}

	/**
	 * Uses the same rollback as `onConnectionError` for the three request states, but shows no
	 * message.
	 */
	@Override
	public void onBadResponse(int code){
		switch(current){
			case LOGIN_NET:
				updateState(State.LOGIN);
				break;
			case LOGIN_NET_AFTER_SIGNUP:
				updateState(State.LOGIN_AFTER_SIGNUP);
				break;
			case SIGNUP_NET:
				updateState(State.SIGNUP);
				break;
		}
	}

	public void onWrong(String email){
		updateState(State.SIGNUP);
	}

	@Nullable
	protected Context getMyContext(){
		return context;
	}


}
