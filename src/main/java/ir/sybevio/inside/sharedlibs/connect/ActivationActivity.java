/*
 * Hosts the activation flow as a stepper of fragments in one container: login (step 1), redirect
 * (2), product list (3) and downloading (4). onCreate builds the layout and ensures a headless
 * ConnectingFragment exists, found again by tag after recreation. Connectivity objects and
 * downloads report through it. onStart picks the login or product-list step from User.logged(),
 * but only when the container is empty. Callbacks from IConnectActivity are forwarded to the
 * fragment currently in the container, chosen by its type, and are dropped if another type is
 * shown. In login-only mode a successful login ends the activity with RESULT_LOGGED instead of
 * moving on to downloads.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;

import com.badoualy.stepperindicator.StepperIndicator;

import ir.sybevio.inside.sharedlibs.R;

import java.util.HashMap;

import org.json.JSONObject;

public class ActivationActivity extends AppCompatActivity
		implements OnActivityFragmentInteraction, IConnectActivity {
	/**
	 * Tag used to find the headless ConnectingFragment again, so recreation reuses it rather than
	 * adding a second one.
	 */
	private static final String CONNECT_FRAGMENT_TAG = "CONNECT_FRAGMENT";

	private StepperIndicator stepperIndicator = null;

	protected boolean loginOnly;
	public static final String ARG_MAX_STEP = "max_steps";
	public static final String STEP_FULL = "full";
	public static final String STEP_LOGIN = "login_only";
	/**
	 * Key in the saved-instance Bundle, not a value of the ARG_MAX_STEP intent extra.
	 */
	public static final String LOGIN_ONLY = "max_step_login_only";
	/**
	 * Set by finishForLogged as the activity result when login-only mode finishes.
	 */
	public static final int RESULT_LOGGED = 3001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prepareContentView();
		// Saved state takes precedence over the intent. On first creation only an ARG_MAX_STEP
		// extra equal to STEP_LOGIN turns login-only on; a missing extra means the full flow.
		loginOnly = savedInstanceState != null ? savedInstanceState
				.getBoolean(LOGIN_ONLY, false)
				: STEP_LOGIN.equals(getIntent().getStringExtra(ARG_MAX_STEP));
		stepperIndicator = (StepperIndicator) findViewById(R.id.activation_stepper);
		if (loginOnly && stepperIndicator != null) {
			// Login-only mode shrinks the stepper to two steps.
			stepperIndicator.setStepCount(2);
		}
		// Called for its side effect of adding the headless fragment early; the returned reference
		// is discarded.
		createOrGetConnectingFragment();
	}

	protected void prepareContentView() {
		// setTheme is applied before setContentView so the inflated layout uses the theme; below
		// KitKat the activity keeps its manifest theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTheme(R.style.ActivationActivityTheme);
		}
		setContentView(R.layout.activation_activity);
		prepareActionBar();
		ImageView backImageView = (ImageView) findViewById(R.id.activation_background);
		if (backImageView != null) {
			prepareBackground(backImageView);
		}
	}

	/**
	 * Empty hook for subclasses, called only when the layout contains activation_background.
	 */
	protected void prepareBackground(ImageView backImageView) {
	}

	protected void prepareActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		User user = new User(this);
		// Checking the container first keeps the current step after a restart or recreation
		// instead of resetting it to login or the product list.
		if (!isAnyFragmentAttached()) {
			if (!user.logged()) {
				createLoginFragment();
			} else {
				createDownloadFragment();
			}
		}
	}

	private ConnectingFragment createOrGetConnectingFragment() {
		FragmentManager fm = getSupportFragmentManager();
		ConnectingFragment connectingFragment = (ConnectingFragment) fm
				.findFragmentByTag(CONNECT_FRAGMENT_TAG);
		if (connectingFragment == null) {
			connectingFragment = ConnectingFragment.newInstance();
			fm.beginTransaction().add(connectingFragment, CONNECT_FRAGMENT_TAG)
					.commit();
		}
		return connectingFragment;
	}

	private boolean isAnyFragmentAttached() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			Fragment fragment = fm.findFragmentById(R.id.activation_fragment_container);
			return fragment != null;
		}
		return false;
	}

	private Fragment getAttachedFragment() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			return fm.findFragmentById(R.id.activation_fragment_container);
		}
		return null;
	}

	/**
	 * Uses replace when the container already holds a fragment and add when it is empty. The
	 * stepper moves to the given step right away, without waiting for the committed transaction to
	 * run.
	 */
	protected void attachFragment(Fragment fragment, int step) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			Fragment existingFragment = fm.findFragmentById(R.id.activation_fragment_container);
			boolean attached = existingFragment != null;
			if (attached) {
				fm.beginTransaction()
						.replace(R.id.activation_fragment_container, fragment).commit();
			} else {
				fm.beginTransaction()
						.add(R.id.activation_fragment_container, fragment).commit();
			}
			if (stepperIndicator != null) {
				stepperIndicator.setCurrentStep(step);
			}
		}
	}

	private void detachFragment() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			Fragment existingFragment = fm.findFragmentById(R.id.activation_fragment_container);
			if (existingFragment != null) {
				fm.beginTransaction().remove(existingFragment).commit();
			}
		}
	}

	/**
	 * Step numbers passed to attachFragment: login 1, redirect 2, product list 3, downloading 4.
	 */
	protected void createLoginFragment() {
		attachFragment(LoginFragment.newInstance(), 1);
	}

	protected void createDownloadFragment() {
		attachFragment(DownloadProductsFragment.newInstance(), 3);
	}

	protected void createDownloadingFragment() {
		attachFragment(DownloadingFragment.newInstance(), 4);
	}

	protected void createRedirectFragment() {
		attachFragment(RedirectFragment.newInstance(), 2);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onFragmentReady() {

	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	}

	@Override
	public void attemptSignup(String address, LoginFragment.EmailType emailType) {
		// Each attempt builds a new Connectivity bound to this activity and the shared headless
		// fragment; results come back through the IConnectActivity callbacks below.
		Connectivity c = new Connectivity(this, createOrGetConnectingFragment());
		c.signup(address);
	}

	@Override
	public void attemptLogin(String email, String pass) {
		Connectivity c = new Connectivity(this, createOrGetConnectingFragment());
		c.signin(email, pass);
	}

	@Override
	public void attemptQueryActivated() {
		Connectivity c = new Connectivity(this, createOrGetConnectingFragment());
		c.queryActivated();
	}

	@Override
	public void attemptDownload(DownloadProductsFragment.Titles titles) {
		// The downloading step is shown first, then the headless fragment starts the download of
		// the chosen titles.
		createDownloadingFragment();
		ConnectingFragment connectingFragment = createOrGetConnectingFragment();
		connectingFragment.startDownload(titles);
	}

	@Override
	public void onLowStorage() {
		new AlertDialog.Builder(this)
				.setMessage("حافظه کافی نیست").setPositiveButton("ok", null)
				.show();
		// After warning about storage, the flow returns to the product list step so the user can
		// choose again.
		createDownloadFragment();
	}

	@Override
	public void onSignup(String email) {
		// Sign-up results are forwarded only while a LoginFragment is in the container; otherwise
		// they are ignored.
		LoginFragment lf = getLoginFragment();
		if (lf != null) {
			lf.onSignup(email);
		}
	}

	@Override
	public void onUserDuplicate(String email) {
		LoginFragment lf = getLoginFragment();
		if (lf != null) {
			lf.onDuplicate(email);
		}
	}

	@Override
	public void onUserNotActivated(String email) {
		LoginFragment lf = getLoginFragment();
		if (lf != null) {
			lf.notActivated(email);
		}
	}

	@Override
	public void onUserWrong(String email) {
		LoginFragment lf = getLoginFragment();
		if (lf != null) {
			lf.onWrong(email);
		}
	}

	@Override
	public void onInvalidCredential() {
		// The stored login is cleared before the UI reacts. A shown LoginFragment displays the
		// error, and a shown product list is swapped for the login step. Any other fragment is
		// left as it is.
		new User(this).logout();
		Fragment fragment = getAttachedFragment();
		if (fragment == null) {
			return;
		}
		if (fragment instanceof LoginFragment) {
			((LoginFragment) fragment).invalidCredential();
		} else if (fragment instanceof DownloadProductsFragment) {
			detachFragment();
			createLoginFragment();
		}
	}

	@Override
	public void onQueryProductsReceived(JSONObject jsonObject) {
		DownloadProductsFragment downloadProductsFragment = getDownloadProductsFragment();
		if (downloadProductsFragment != null) {
			downloadProductsFragment.onProductsQuery(jsonObject);
		}
	}

	@Override
	public void onMessageReceived(String message, HashMap<String, String> data) {
		Log.v(this.getClass().getName(), "message recieved : " + message);
		// A message without a "title" entry gets an empty dialog title.
		String title = data.get("title");
		if (title == null) {
			title = "";
		}
		new AlertDialog.Builder(this).setTitle(title)
				.setMessage(message).setPositiveButton("تایید", null).show();
	}

	private LoginFragment getLoginFragment() {
		Fragment fragment = getAttachedFragment();
		if (fragment instanceof LoginFragment) {
			return (LoginFragment) fragment;
		}
		return null;
	}

	private DownloadProductsFragment getDownloadProductsFragment() {
		Fragment fragment = getAttachedFragment();
		if (fragment instanceof DownloadProductsFragment) {
			return (DownloadProductsFragment) fragment;
		}
		return null;
	}

	/**
	 * Returns null unless the downloading step is the fragment in the container.
	 */
	@Override
	public DownloadingFragment getDownloadingFragment() {
		Fragment fragment = getAttachedFragment();
		if (fragment instanceof DownloadingFragment) {
			return (DownloadingFragment) fragment;
		}
		return null;
	}

	@Override
	public void onRestartAfterDownload() {
		new AlertDialog.Builder(this)
				.setTitle("پایان نصب")
				.setMessage(
						"دانلود فایلها انجام شد. برای اعمال تغییرات نرم افزار مجدد اجرا می شود")
				.setPositiveButton("تایید", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Both the confirm button and cancelling the dialog end the whole process
						// with System.exit(0), so the dialog cannot be left without exiting.
						System.exit(0);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						System.exit(0);
					}
				}).show();
	}

	@Override
	public void onNoNewDownload() {
		// Goes to the redirect step when some stored product has no key, otherwise finishes.
		// Because isAnyUnlicensed returns false when the settings database cannot be opened, that
		// case also finishes.
		Activation a = Activation.Builder(this);
		if (a.isAnyUnlicensed()) {
			createRedirectFragment();
		} else {
			finish();
		}
	}

	@Override
	public void onLoginSuccessful(String source) {
		// The LoginFragment is notified before the flow moves on: either finishing with
		// RESULT_LOGGED in login-only mode, or going to the product list.
		LoginFragment lf = getLoginFragment();
		if (lf != null) {
			lf.onLoginSuccessful(source);
		}
		if (loginOnly) {
			finishForLogged();
		} else {
			createDownloadFragment();
		}
	}

	protected void finishForLogged() {
		setResult(RESULT_LOGGED);
		finish();
	}

	@Override
	public void onConnectionError(int httpStatusCode) {
		// Connection and response errors go only to a container fragment that implements
		// IConnectFragment; otherwise they are dropped.
		Fragment fragment = getAttachedFragment();
		if (fragment instanceof IConnectFragment) {
			((IConnectFragment) fragment).onConnectionError(httpStatusCode);
		}
	}

	@Override
	public void onBadResponse(int internalCode) {
		Fragment fragment = getAttachedFragment();
		if (fragment instanceof IConnectFragment) {
			((IConnectFragment) fragment).onBadResponse(internalCode);
		}
	}

	@Override
	public void productReceived(Product master, Product selected) {

	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getAttachedFragment();
		// The container fragment gets first chance at the back press. Default handling runs when
		// there is no fragment, when it is not an IConnectFragment, or when its onBackPressed
		// returns false.
		if(fragment == null || !(fragment instanceof IConnectFragment) || !((IConnectFragment) fragment).onBackPressed()) {
			super.onBackPressed();
		}
	}

	enum STATE {
		START, LOGIN, DO_LOGIN
	}

	private STATE state = STATE.START;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores loginOnly so that onCreate restores the mode after recreation instead of reading
		// the intent again.
		outState.putBoolean(LOGIN_ONLY, loginOnly);
		super.onSaveInstanceState(outState);
	}
}
