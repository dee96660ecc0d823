/*
 * Runs the dial pad. keypadClick, the repeating delete key and a long press on zero build the
 * number in phoneNumber, and every call first stores that number in SimUtils before MainActivity
 * places it. When a current SIM is known, the switch button can be dragged inside callView: a
 * short drag calls on slot 0, and a drag to either edge opens a sheet for switching SIMs,
 * optionally with call forwarding, that ends in MainActivity.switchSim. showWaiting sets the
 * waiting spinner and MainApplication's card-ready flag together, so reload, stopLoading and
 * resetSimView clear both. A pause marks a pending SIM check that the next resume may run.
 */
package com.lanbemex.cloudsim;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hexin.hexincard.R;

import java.util.ArrayList;
import java.util.List;

public class DialerFragment extends BaseFragment implements View.OnTouchListener {
	/**
	 * False only between onResume and the next onDestroy; setUserVisibleHint refreshes the labels
	 * only while it is false.
	 */
	private boolean paused = true;
	private boolean created = false;
	private ImageView switchBall;
	/**
	 * True from an accepted ACTION_DOWN until ACTION_UP or ACTION_CANCEL; a second down during a
	 * drag is ignored.
	 */
	private boolean touching;
	/**
	 * The button's x when the drag began, used to measure the drag distance and to put the button
	 * back on cancel.
	 */
	private float startX;
	/**
	 * Distance from the button's left edge to the finger at touch down, kept so the button moves
	 * with the finger instead of snapping its left edge under it.
	 */
	private float touchOffset;

	private View switchBtn;

	private String TAG = "CloudSim";
	private long touchDownTime;
	private int lastAction;
	private View callView;
	private View call2View;
	private TextView sim1Text;
	private TextView sim2Text;
	/**
	 * Finger limits for the current drag, worked out from touchOffset at touch down.
	 */
	private int rightBound;
	private int leftBound;

	private TextView phoneNumber;
	private ImageView waitingIcon;
	private ObjectAnimator rotateAnimator;
	private View rootView;
	private Context context;
	/**
	 * Lazily created shared instance handed out by getInstance.
	 */
	static public DialerFragment instance;
	private ImageView sim2Button;
	private View delButton;
	/**
	 * Set in onPause and cleared by the next onResume, which may then check SIM state.
	 */
	private boolean pendingSimCheck = false;

	public static DialerFragment getInstance() {
		if (instance == null) {
			instance = new DialerFragment();
		}
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "Dialer onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		paused = true;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "Dialer onCreateView");

		// State is reset here because the view can be created again for the same instance.
		paused = true;
		created = false;
        pendingSimCheck = false;
		rootView = inflater.inflate(R.layout.activity_dialer, container, false);
		context = getActivity();

		switchBall = (ImageView) rootView.findViewById(R.id.switchBall);
		switchBtn = rootView.findViewById(R.id.switchBtn);

		callView = rootView.findViewById(R.id.callView);
		call2View = rootView.findViewById(R.id.call2View);
		phoneNumber = (TextView) rootView.findViewById(R.id.phoneNumber);
		delButton = rootView.findViewById(R.id.delNumber);
		delButton.setClickable(true);
		sim2Button = (ImageView) rootView.findViewById(R.id.sim2call);
		sim2Button.setClickable(true);

		sim1Text = (TextView) rootView.findViewById(R.id.sim1Text);
		sim2Text = (TextView) rootView.findViewById(R.id.sim2Text);

		// TouchRepeater wraps this click, which drops the last character. It does nothing on empty
		// text, and the delete key hides once the text becomes empty.
		delButton.setOnTouchListener(new TouchRepeater(400, 100, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String lastText = phoneNumber.getText().toString();
                if (lastText.length() > 0) {
                    // Remove the last character from the string:
                    String newText = lastText.substring(0, lastText.length() - 1);
                    phoneNumber.setText(newText);
                    String temp = phoneNumber.getText().toString();
                    if (!temp.equals("")) {
                        delButton.setVisibility(View.VISIBLE);
                    } else {
                        delButton.setVisibility(View.GONE);
                    }
                }
            }
        }));

		waitingIcon = (ImageView) rootView.findViewById(R.id.waiting);

		ImageView keyZero = (ImageView) rootView.findViewById(R.id.keypad11);
		// A long press on the zero key appends "+". Returning true consumes the long press,
		// so the key's click ("0") does not also run on release.
		keyZero.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				String lastNumber = phoneNumber.getText().toString();
				phoneNumber.setText(lastNumber + "+");
				String temp = phoneNumber.getText().toString();
				if (!temp.equals("")) {
					delButton.setVisibility(View.VISIBLE);
				} else {
					delButton.setVisibility(View.GONE);
				}
				return true;
			}
		});

		// One full turn every 1500 ms at constant speed, repeated until rotateWaiting stops it.
		rotateAnimator = ObjectAnimator.ofFloat(waitingIcon, "rotation", 0.0f, 360f);
		rotateAnimator.setInterpolator(new LinearInterpolator());
		rotateAnimator.setDuration(1500);
		rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);

		// Drag handling is attached only when SIM 1 is available and a current SIM is reported. In
		// every other case the labels are hidden and tapping switchBtn calls on slot 0.
		if (SimUtils.sim1Available) {
			if (SimUtils.getCurrentSim(context) != -1) {
				callView.setOnTouchListener(this);
				// The card-ready flag outlives the view, so a new view shows the spinner again if
				// the flag is set and otherwise resets to the idle look.
				if (!MainApplication.isCardReady()) {
					resetSimView();
				} else {
					showWaiting(true);
					updateSimLabels();
				}

			} else {
				sim1Text.setVisibility(View.GONE);
				sim2Text.setVisibility(View.GONE);
				switchBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callWithSlot(0);
					}
				});
			}
		} else {
			sim1Text.setVisibility(View.GONE);
			sim2Text.setVisibility(View.GONE);
			switchBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callWithSlot(0);
				}
			});
		}
		if (SimUtils.sim2Available) {
			sim2Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callWithSlot(1);
				}
			});
		} else {
			sim2Button.setVisibility(View.GONE);
		}
		updateLayoutForSims();
		created = true;

		return rootView;
	}

    /**
     * Align the Call view position according to the (available) sim position;
     */
	private void updateLayoutForSims() {
		// With both SIMs available and no current SIM, the two call views get width 0 and weight 1
		// so they split the row evenly, and switchBtn is aligned to its parent's right. With only
		// SIM 2, call2View takes the weight and sim2Button is centred. Any other case keeps the
		// XML layout.
		if (SimUtils.sim1Available && SimUtils.sim2Available && (SimUtils.getCurrentSim(context) == -1)) {
			LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			callView.setLayoutParams(mParam);
			call2View.setPadding(0, 0, SimUtils.dpToPx(context, 2.0f), 0);
			callView.invalidate();
			call2View.setLayoutParams(mParam);
			call2View.setPadding(SimUtils.dpToPx(context, 2.0f), 0, 0, 0);
			call2View.invalidate();
			RelativeLayout.LayoutParams mParam2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			mParam2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			switchBtn.setLayoutParams(mParam2);
			switchBtn.invalidate();
		} else if (!SimUtils.sim1Available && SimUtils.sim2Available) {
			LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			call2View.setLayoutParams(mParam);
			call2View.invalidate();
			RelativeLayout.LayoutParams mParam2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			mParam2.addRule(RelativeLayout.CENTER_IN_PARENT);
			sim2Button.setLayoutParams(mParam2);
			sim2Button.invalidate();
		}
	}

	@Override
	public void onResume() {
		Log.e(TAG, "Dialer onResume");
		super.onResume();
		paused = false;
		// A resume re-checks SIM state only after a pause, only while the dialer tab is showing,
		// and only when neither card is ready.
		if (pendingSimCheck) {
			pendingSimCheck = false;
			if (context != null && ((MainActivity) context).isDialerTab()) {
				boolean availableSim2 = MainApplication.isCardTwoReady();
				boolean availableSim1 = MainApplication.isCardOneReady();
				if (!availableSim1 && !availableSim2) {
					checkSimState();
				}
			}
		}

	}

	@Override
	public void setUserVisibleHint(boolean menuVisible) {
		super.setUserVisibleHint(menuVisible);
		Log.d(TAG, "Dialer Page is shown:" + menuVisible);

		// Labels are refreshed only after a resume, because this callback can arrive before the
		// views exist.
		if (menuVisible && !paused) {
			updateSimLabels();
		}
	}

	@Override
	public void reload() {
		Log.e(TAG, "Dialer refresh");
		// Stops the spinner and clears the card-ready flag only when neither card is ready;
		// otherwise nothing changes.
		if (!MainApplication.isCardTwoReady() && !MainApplication.isCardOneReady()) {
			showWaiting(false);
		}
	}


	@Override
	public void onDestroy() {
		Log.e(TAG, "Dialer onPause");
		super.onDestroy();
		paused = true;
		created = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		pendingSimCheck = true;
	}

	/**
	 * Call number with sim card number.
	 */
	private void callWithSlot(int simSlot) {
		Log.v(TAG, "call Phone with slot=" + simSlot);
		// The number must be stored in SimUtils first, since MainActivity receives only the slot.
		String number = phoneNumber.getText().toString();
		SimUtils.setCallNumber(context, number);
		((MainActivity) context).callWithSlot(simSlot);
	}

	/**
	 * The key's tag holds its value. Tags "10", "11" and "12" become "*", "0" and "#", and any
	 * other tag is appended as it is, so a key tagged "7" appends "7".
	 */
	public void keypadClick(View v) {
		String clickedValue = v.getTag().toString();
		if (clickedValue.equals("10")) {
			clickedValue = "*";
		} else if (clickedValue.equals("11")) {
			clickedValue = "0";
		} else if (clickedValue.equals("12")) {
			clickedValue = "#";
		}
		String lastNumber = phoneNumber.getText().toString();
		phoneNumber.setText(lastNumber + clickedValue);
		String temp = phoneNumber.getText().toString();
		if (!temp.equals("")) {
			delButton.setVisibility(View.VISIBLE);
		} else {
			delButton.setVisibility(View.GONE);
		}
	}

	/**
	 * eventX is the finger's position in callView. With callView 600 px wide and switchBtn 100 px,
	 * rightX is 500 and leftX is 100: a finger at 520 offers slot 1, one at 80 offers slot 0, and
	 * one at 300 does nothing.
	 */
	private void handleSwipe(final float eventX) {
		int rightX = callView.getWidth() - switchBtn.getWidth();
		int leftX = switchBtn.getWidth();
		Log.e(TAG, "X=" + eventX + ",right=" + rightX + ",left=" + leftX);
		if (eventX >= rightX) {
			Log.e(TAG, "doSwitch to Sim2");
			showSwitchSheet(1);
		} else if (eventX <= leftX) {
			Log.e(TAG, "doSwitch to Sim1");
			showSwitchSheet(0);
		} else {
			Log.e(TAG, "do Nothing");
		}
	}

	private void showSwitchSheet(final int slot) {
		// No sheet is shown when the target is already the current SIM.
		if (slot == SimUtils.getCurrentSim(context)) {
			return;
		}
		String str = getString(R.string.switchto);
		String sim = SimUtils.getSimName(context, slot);
		sim = String.format(str, sim);
		final List<ChoiceItem> items = new ArrayList<ChoiceItem>();
		// Switching with forwarding is offered only when forwarding is enabled on the current SIM,
		// and not when the IMSI check is true and the target is slot 1. SwitchOnly is always added
		// last.
		if (SimUtils.isChinaMobileImsi(context) && slot==1) {
		} else {
			if (SimUtils.isSimCallForwardingEnabled(context, SimUtils.getCurrentSim(context))) {
				items.add(new ChoiceItem(SimAction.SwitchAndCallForward, -1, R.string.call_switch));
			}
		}
		String message = sim;
		boolean forwarding = SimUtils.isSimCallForwardingEnabled(context, SimUtils.getCurrentSim(context));
		// Without forwarding, the message gets an extra line from _switchmessage.
		if (!forwarding) {
			message += "\n" + getString(R.string._switchmessage);
		}
		items.add(new ChoiceItem(SimAction.SwitchOnly, -1, R.string._switch));
		new ChoiceSheetFragment(context, message, items,true, new ChoiceListener() {
			@Override
			public void onItemClick(View v, int which) {
				Log.e(TAG, "sheet click at " + which);
				// which indexes items in the order they were built, so with one entry 0 means
				// SwitchOnly, and with two entries 0 means SwitchAndCallForward.
				ChoiceItem item= items.get(which);
				switch (item.action){
					case Call:
						break;
					case SwitchAndCallForward:
						dispatchSwitch(slot,0);
						break;
					case SwitchOnly:
						dispatchSwitch(slot,1);
						break;
				}
			}
		}).show(((FragmentActivity) context).getSupportFragmentManager(), "Dialog");
	}

	/**
	 * Action 0 switches with forwarding and needs a forwarding number for the current SIM: a
	 * stored number is used, otherwise the user is asked for one. Action 1 switches without
	 * forwarding by passing null.
	 */
	private void dispatchSwitch(int slot,int action) {
		switch (action){
			case 0:
				int curr = SimUtils.getCurrentSim(context);
				String forward_number_for_curr_sim = SimUtils.getSimCallForwardingNumber(context, curr);
				if (TextUtils.isEmpty(forward_number_for_curr_sim)) {
					showForwardDialog(curr, slot);

				} else {
					switchAndCall(slot, SimUtils.getSimCallForwardingNumber(context, curr));
				}
				break;
			case 1:
				switchAndCall(slot, null);
				break;
		}

	}

	public void switchAndCall(int slot, String number) {
		Log.e(TAG, "doSwitch");
		// showWaiting(true) also marks the card ready in MainApplication.
		showWaiting(true);
		// The dialed text is stored before the switch, and switchPending is raised only when that
		// text is not empty, so MainActivity sees a pending switch only when there is a number.
		SimUtils.setCallNumber(context, phoneNumber.getText().toString());
		if (!TextUtils.isEmpty(SimUtils.getCallNumber(context))) {
			((MainActivity) getActivity()).switchPending = true;
		}
		((MainActivity) context).switchSim(slot, number);
	}

	/**
	 * A blank entry does nothing; a non-empty one is saved as the forwarding number for the source
	 * slot and then used for the switch.
	 */
	private void showForwardDialog(final int sourceSlot, final int targetSlot) {
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setHintTextColor(context.getResources().getColor(R.color.hintcolor));
		input.setHint(String.format(getString(R.string.cfHint), SimUtils.getSimName(context,targetSlot)));
		input.setText("");
		new AlertDialog.Builder(context).setTitle(R.string.howforward).setView(input)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string._switch, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String value = input.getText().toString();
						if (!TextUtils.isEmpty(value)) {
							SimUtils.setSimCallForwardingNumber(context, sourceSlot, value);
							switchAndCall(targetSlot, value);
						}
					}
				}).create().show();

	}

    /**
     * indicate process loading.
     * @param show show,display:on, else off.
     */
	private void showWaiting(final boolean show) {
		Log.e(TAG, "show Waiting=" + show);
		if (show) {
			waitingIcon.setVisibility(View.VISIBLE);
			rotateWaiting(show);
		} else {
			rotateWaiting(show);
			if (waitingIcon != null) {
				waitingIcon.setVisibility(View.GONE);
			}
			if (switchBtn != null) {
				switchBtn.setVisibility(View.VISIBLE);
			}
		}
		// The flag follows the spinner both ways, which is what onCreateView reads to restore the
		// spinner.
		MainApplication.setCardReady(show);
	}

	private void rotateWaiting(boolean rotate) {
		Log.e(TAG, "image roatation=" + rotate);
		if (rotateAnimator == null) {
			Log.e(TAG, "imageViewObjectAnimator is null");
			return;
		}
		if (rotate) {
			rotateAnimator.setStartDelay(0);
			rotateAnimator.start();
		} else {
			rotateAnimator.cancel();
			rotateAnimator.end();
		}

	}

	/**
	 * Marks card two ready and shows the spinner, which also marks the card ready, before asking
	 * MainActivity to set up SIM positions.
	 */
	private void checkSimState() {
		Log.e(TAG, "getSimState");
		MainApplication.setCardTwoReady(true);
		showWaiting(true);
		((MainActivity) context).setupSimPosition();
	}

	/**
	 * Drag state runs from down to up or cancel. A drag starts only when the app is not ready, no drag is
	 * active, and the touch lands inside the button horizontally. The bounds keep the button
	 * inside callView: with width 600, a 100 px button and a touch 30 px into it, the finger is
	 * limited to 30..570 and the button x to 0..500.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		float x = motionEvent.getX();

		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN: {
            // Once SimUtils.isAppReady() is true, no drag starts, though the event is still
            // consumed by the final return.
            if (SimUtils.isAppReady()) {
                break;
            }
			if (touching) {
				break;
			}
			// Only the x coordinate is tested, so a touch at any height within callView can start
			// the drag.
			if (x > switchBtn.getX() && x < switchBtn.getX() + switchBtn.getWidth()) {
				((MainActivity) context).setPagingEnabled(false);

				Log.e(TAG, "Touch Down");
				lastAction = motionEvent.getAction();
				touchDownTime = System.currentTimeMillis();
				startX = switchBtn.getX();
				touchOffset = x - startX;
				leftBound = (int) touchOffset;
				rightBound = (int) (callView.getWidth() - (switchBtn.getWidth() - touchOffset));
				touching = true;
				return true;

			}

			break;
		}
		case MotionEvent.ACTION_MOVE:
			if (touching) {
				lastAction = motionEvent.getAction();
				// Moves outside the bounds are dropped rather than clamped, so the button stays
				// where the last in-range move left it.
				if (x > leftBound && x < rightBound) {
					switchBtn.setX(x - touchOffset);
				}
			}
			break;
		case MotionEvent.ACTION_UP: {
            if (touching) {
                Log.e(TAG, "Touch Up");
                ((MainActivity) context).setPagingEnabled(true);
                lastAction = motionEvent.getAction();
                // switchX is how far the button has moved from startX, and targetX is the finger
                // position matching the button's current spot in callView.
                float switchX = switchBtn.getX() - startX;
                float targetX = switchBtn.getX() + touchOffset;
                touching = false;
                // translationX runs from the drag distance back to 0 over 500 ms, bringing the
                // button back to its starting spot.
                ObjectAnimator animator = ObjectAnimator.ofFloat(switchBtn, "translationX", switchX, 0);
                animator.setDuration(500);
                animator.start();
                // A move of more than 10 px either way counts as a swipe, and 10 px or less counts
                // as a tap that calls on slot 0; a button moved from 200 to 205 calls, while one
                // moved to 450 goes to handleSwipe.
                if (Math.abs(switchX) > 10) {
                    handleSwipe(targetX);
                } else {
                    callWithSlot(0);
                }
            }
			break;
		}
		case MotionEvent.ACTION_CANCEL:
			// A cancelled drag places no call: the button goes back and paging is on again.
			if (touching) {
				touching = false;
				((MainActivity) context).setPagingEnabled(true);
				switchBtn.setX(startX);
			}
			break;
		default:
			break;

		}
		// Every event is reported as handled, including touches that start no drag.
		return true;

	}

	@Override
	public void stopLoading() {
        Log.e("CloudSim", "Dialer cardStateChanged");
        resetSimView();
        // The number field is cleared only when no call number is stored in SimUtils.
        if (SimUtils.getCallNumber(context) == null) {
            phoneNumber.setText("");
            delButton.setVisibility(View.GONE);
        }
	}

	public void resetSimView() {
		Log.e("CloudSim", "set Sim Pos");
		showWaiting(false);

		updateSimLabels();
	}

	/**
	 * Both labels first take the first colour, then the current slot's label takes the second;
	 * with slot -1 both keep the first.
	 */
	public void updateSimLabels() {
		int slot = SimUtils.getCurrentSim(context);
		sim1Text.setText(SimUtils.getSimName(context, 0));
		sim2Text.setText(SimUtils.getSimName(context, 1));
		sim1Text.setTextColor(0xFF8F8F8F);
		sim2Text.setTextColor(0xFF8F8F8F);
		if (slot == 0) {
			sim1Text.setTextColor(0xFF0084FF);
		} else if (slot == 1) {
			sim2Text.setTextColor(0xFF0084FF);
		}
	}
}
