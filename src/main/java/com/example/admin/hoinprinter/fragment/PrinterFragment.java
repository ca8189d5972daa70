/*
 * Drives a receipt printer through the HoinPrinter library in one of three modes: 0 asks for a
 * Wi-Fi host, 1 scans Bluetooth after a permission request, and 2 connects with no address.
 * Library callbacks reach mCallback, which forwards state and error codes to mUIHandler on the
 * main looper. There the connect button, toolbar subtitle and mIsConnected are updated. Scan
 * events fill the Bluetooth dialog's list directly. Print buttons in onClick need a printer
 * instance and mIsConnected, and images go through storage permission, a picker, onActivityResult
 * and a background handler thread. setContext and setToolBar supply the context and toolbar these
 * steps use.
 */
package com.example.admin.hoinprinter.fragment;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.example.admin.hoinprinter.R;
import com.example.admin.hoinprinter.entity.BluetoothInfo;
import com.example.admin.hoinprinter.ui.BluetoothAdapter;
import com.example.admin.hoinprinter.ui.UriUtils;
import com.example.admin.hoinprinter.utils.FilePathUtil;
import com.example.hoinprinterlib.HoinPrinter;
import com.example.hoinprinterlib.module.PrinterCallback;
import com.example.hoinprinterlib.module.PrinterEvent;
import com.example.hoinprinterlib.utils.DebugLog;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import rx.Observer;

public class PrinterFragment extends Fragment implements View.OnClickListener {
	private View mView;
	private MaterialSpinner mTypeMenu;
	/**
	 * Selects the connection path in selectPrinter: 0 Wi-Fi, 1 Bluetooth, 2 connect(null).
	 * mHoinPrinter stays null until swithMode runs, so the default 0 does nothing on its own.
	 */
	private int mCurMode = 0;
	private boolean mDoubleHeight = false, mDoubleWidth = false, mFontBold = false, mCenterPrint = false;
	/**
	 * True when spinner index 0 (the 58 type) is chosen; passed to switchType.
	 */
	private boolean mType58 = true;
	private Button mPrintTextBtn;
	private EditText mEditText, inputState;
	private Context mContext;
	private Toolbar mToolBar;
	private ListView mBtListView, mBtPairedDeviceView;
	private ArrayAdapter<BluetoothInfo> mBtAdapter, mBtPairedAdapter;
	private HoinPrinter mHoinPrinter;
	private AlertDialog mAlertDialog;
	private View mBtDeviceView;
	/**
	 * Set true only by connected state codes in mUIHandler. It gates every print button and turns
	 * the select button into a disconnect action.
	 */
	private boolean mIsConnected = false;
	/**
	 * mCurMac holds either the Bluetooth MAC or the Wi-Fi host, and the connected subtitle shows
	 * it.
	 */
	private String mCurName, mCurMac;
	/**
	 * Scan results, kept in the same order as mBtAdapter so a list position indexes this list;
	 * null until the Bluetooth dialog first opens, which makes earlier scan events be ignored.
	 */
	private List<BluetoothInfo> mBtDatas;
	private List<BluetoothInfo> mBtPairedDatas;
	private AsyHandler mAsyHandler;

	/**
	 * Linear scan comparing MACs with equals, so two devices with different names but the same MAC
	 * count as duplicates.
	 */
	private boolean existsInData(List<BluetoothInfo> datas, BluetoothInfo info) {
		for (BluetoothInfo bluetoothInfo : datas) {
			//如果是添加新的设备到不允许重复的列表中，则过滤掉相同的设备
			if (bluetoothInfo.getMac().equals(info.getMac())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The button label returns to connect_printer in mode 2 and select_printer otherwise. The
	 * toast appears only on a change from connected, so repeated disconnect reports after the
	 * first are silent.
	 */
	private void deviceDisconnected() {
		((Button) mView.findViewById(R.id.select_printer))
				.setText(getString(mCurMode == 2 ?
						R.string.connect_printer
						: R.string.select_printer));
		setSubTitle(getString(R.string.state_unconnect), false);
		if (mIsConnected) {
			mIsConnected = false;
			Toast.makeText(mContext, getString(R.string.state_unconnect), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * onState and onError touch no views; they copy the code into arg1, tagged what 0 for state
	 * and 1 for error, and post it to mUIHandler.
	 */
	private PrinterCallback mCallback = new PrinterCallback() {

		@Override
		public void onState(int state) {
			Message msg = new Message();
			msg.what = 0;
			msg.arg1 = state;
			mUIHandler.sendMessage(msg);
		}

		@Override
		public void onError(int errorcode) {
			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = errorcode;
			mUIHandler.sendMessage(msg);
		}

		@Override
		public void onEvent(PrinterEvent e) {

			// Event 1 carries a BluetoothDevice; an empty name becomes "Unknow Name" and a MAC
			// already in the scan or paired list is skipped.
			if (e.event == 1) {   //扫描到新的设备
				//获取扫描到的设备
				BluetoothDevice device = (BluetoothDevice) e.object;
				if (mBtDatas != null) {
					BluetoothInfo info = new BluetoothInfo(TextUtils.isEmpty(device.getName()) ? "Unknow Name" : device.getName(),
							device.getAddress());
					if (existsInData(mBtDatas, info) || existsInData(mBtPairedDatas, info)) {
						//已经存在的设备
					} else if (mBtAdapter != null) {
						DebugLog.LogD("find device, " + info);
						// Appending to mBtDatas and mBtAdapter together keeps their positions
						// aligned for the click listener.
						mBtDatas.add(info);
						mBtAdapter.add(info);
						mBtAdapter.notifyDataSetChanged();
					}
				}
			}

			// Events 3, 4 and 5 carry the printer's reply bytes; only the first byte is shown, as
			// a signed decimal. An empty or null array throws inside the try and is only logged.
			if (e.event == 4
					|| e.event == 3
					|| e.event == 5) {
				byte[] rawData = (byte[]) e.object;
				//获取到打印机返回的信息
				try {
					Toast.makeText(getActivity(), String.valueOf(rawData[0]), Toast.LENGTH_SHORT).show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};
	private Handler mUIHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The printer still reports its release after the fragment has left its activity.
			if (!isAdded()) {
				return;
			}
			// State codes 6, 4 and 3 count as connected; 5, 0 and 7 count as disconnected; any
			// other state changes nothing.
			if (msg.what == 0) {
				// connected states
				if (msg.arg1 == 6
						|| msg.arg1 == 4
						|| msg.arg1 == 3) {
					// With an empty or null mCurMac only the two leading spaces are appended.
					String title = "  " + (TextUtils.isEmpty(mCurMac) ? "" : mCurMac);
					((Button) mView.findViewById(R.id.select_printer)).setText(getString(R.string.disconnect_printer));
					setSubTitle(getString(R.string.state_connect) + title, true);
					mIsConnected = true;
					Toast.makeText(mContext, getString(R.string.state_connect), Toast.LENGTH_SHORT).show();
				}
				// disconnected states
				if (msg.arg1 == 5
						|| msg.arg1 == 0
						|| msg.arg1 == 7) {
					deviceDisconnected();
				}

			}
			// Error 1002 is handled as a disconnect, 1009 and 1010 get their own messages, 1001 is
			// silent, and any other code is shown as a number.
			if (msg.what == 1) {
				if (msg.arg1 == 1002) {
					deviceDisconnected();
				} else if (msg.arg1 == 1009) {
					Toast.makeText(getContext(), getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
				} else if (msg.arg1 == 1010) {
					Toast.makeText(getContext(), getString(R.string.image_not_found), Toast.LENGTH_SHORT).show();
				} else if (msg.arg1 != 1001) {
					Toast.makeText(mContext, "app has error, errorcode: " + msg.arg1, Toast.LENGTH_SHORT).show();
				}
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fresh view runs initView, which also starts a new image thread.
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		initView(view);
		return view;
	}

	/**
	 * Bluetooth mode first requests permissions and, once they are granted, comes back here with
	 * checkedPermission true. mCurMode changes only on that second pass. Each switch resets the
	 * connected flag and puts the type back to index 0 (58).
	 */
	public void swithMode(int mode, boolean checkedPermission) {
		DebugLog.LogD("swithmode, mode=" + mode);
		// Cleared even on the permission pass, so a connected session is forgotten as soon as a
		// switch starts.
		mIsConnected = false;
		if (!checkedPermission && mode == 1) {
			checkBluetoothPermission();
		} else {
			mCurMode = mode;
			// The instance is fetched for the new mode with mCallback, so all later events flow
			// back into this fragment.
			mHoinPrinter = HoinPrinter.getInstance(mContext, mCurMode, mCallback);
			// Reads mView, so mode 2 needs onCreateView to have run.
			if (mCurMode == 2) {
				((Button) mView.findViewById(R.id.select_printer)).setText(getString(R.string.connect_printer));
			}

			// Type 58 is selected on the printer and spinner index 0 is selected to match;
			// mTypeMenu is null before the view exists.
			mHoinPrinter.switchType(true);
			if (mTypeMenu != null)
				mTypeMenu.setSelectedIndex(0);
		}
	}

	public void setToolBar(Toolbar toolBar) {
		mToolBar = toolBar;
	}


	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Green marks a connected state, white any other; requires setToolBar to have been called
	 * first.
	 */
	private void setSubTitle(String title, boolean connected) {
		mToolBar.setSubtitleTextColor(connected ?
				Color.GREEN
				:
				Color.WHITE
		);
		mToolBar.setSubtitle(title);
	}

	private void initView(View view) {
		mView = view;
		DebugLog.LogD("initView, " + mCurMode);
		mTypeMenu = view.findViewById(R.id.type_selector);
		mTypeMenu.setItems(getString(R.string.type_58), getString(R.string.type_80));
		mTypeMenu.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
			@Override
			public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
				// Only position 0 maps to the 58 type. Before swithMode creates the printer, the
				// choice is just stored in mType58.
				mType58 = position == 0;
				if (mHoinPrinter != null)
					mHoinPrinter.switchType(mType58);
			}
		});
		mPrintTextBtn = view.findViewById(R.id.btn_print_text);
		inputState = view.findViewById(R.id.input_state);
		view.findViewById(R.id.select_printer).setOnClickListener(this);
		mPrintTextBtn.setOnClickListener(this);
		view.findViewById(R.id.btn_print_image).setOnClickListener(this);
		view.findViewById(R.id.btn_print_bar_code).setOnClickListener(this);
		view.findViewById(R.id.btn_print_qr_code).setOnClickListener(this);
		view.findViewById(R.id.btn_open_box).setOnClickListener(this);
		view.findViewById(R.id.btn_test_cutting).setOnClickListener(this);
		view.findViewById(R.id.query).setOnClickListener(this);
		mEditText = view.findViewById(R.id.et_send_text);
		CheckBox checkBoxDoubleHeight = view.findViewById(R.id.checkbox_double_height);
		checkBoxDoubleHeight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mDoubleHeight = isChecked;
			}
		});
		CheckBox checkBoxDoubleWidth = view.findViewById(R.id.checkbox_double_width);
		checkBoxDoubleWidth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mDoubleWidth = isChecked;
			}
		});
		CheckBox checkBoxFontBold = view.findViewById(R.id.checkbox_font_bold);
		checkBoxFontBold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mFontBold = isChecked;
			}
		});
		CheckBox checkBoxFontCenter = view.findViewById(R.id.checkbox_font_center);
		checkBoxFontCenter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Centring is pushed to the printer at once and also passed again with each
				// printText call; the other flags are read only at print time.
				mCenterPrint = isChecked;
				if (mHoinPrinter != null)
					mHoinPrinter.setCenter(mCenterPrint);
			}
		});
		// Image printing runs on this thread's looper through AsyHandler, keeping file work off
		// the main thread; onDestroyView ends it.
		HandlerThread handlerThread = new HandlerThread(PrinterFragment.class.getSimpleName());
		handlerThread.start();
		mAsyHandler = new AsyHandler(this, handlerThread.getLooper());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each onCreateView starts a new image thread; queued prints still run before it ends.
		mAsyHandler.getLooper().quitSafely();
	}

	/**
	 * The picker is started from onCompleted with request code 1, which onActivityResult matches.
	 */
	private void checkStoragePermission() {
		RxPermissions rxPermissions = new RxPermissions((Activity) mContext);
		rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Observer<Boolean>() {
			@Override
			public void onCompleted() {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");//选择图片
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, 1);
			}

			@Override
			public void onError(Throwable e) {
				Toast.makeText(mContext, getString(R.string.permission_tip), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNext(Boolean granted) {
			}
		});

	}

	/**
	 * RxPermissions emits one combined result for the three permissions. Granted re-enters
	 * swithMode with checkedPermission true, which is the only way mode 1 becomes current.
	 */
	private void checkBluetoothPermission() {
		RxPermissions rxPermissions = new RxPermissions((Activity) mContext);
		rxPermissions.request(Manifest.permission.BLUETOOTH,
				Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.ACCESS_COARSE_LOCATION)
				.subscribe(new Observer<Boolean>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						Toast.makeText(mContext, getString(R.string.permission_tip), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onNext(Boolean granted) {
						if (granted) {
							swithMode(1, true);
						} else {
							Toast.makeText(mContext, getString(R.string.permission_tip), Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Does nothing before swithMode has created a printer.
	 */
	private void selectPrinter() {
		if (mHoinPrinter == null) {
			return;
		}
		if (mIsConnected) {
			// mIsConnected is cleared here directly, so the library's following disconnect state
			// finds it false and shows no toast.
			mHoinPrinter.destroy();
			mIsConnected = false;

			((Button) mView.findViewById(R.id.select_printer)).setText(getString(R.string.connect_printer));
			return;
		}

		// Mode 2 connects straight away with no address or dialog.
		if (mCurMode == 2) {
			mHoinPrinter.connect(null);
		}

		if (mCurMode == 0) {    //WIFI连接模式
			showInputIpDialog();
		}
		if (mCurMode == 1) {    //BT连接模式
			showScanBtnView();
		}
	}

	/**
	 * Names are kept as returned, without the placeholder that scanned devices get.
	 */
	private ArrayList<BluetoothInfo> getPairedData() {
		Set<BluetoothDevice> datas = mHoinPrinter.getPairedDevice();
		ArrayList<BluetoothInfo> results = new ArrayList<>();
		for (BluetoothDevice data : datas) {
			results.add(new BluetoothInfo(data.getName(), data.getAddress()));
		}
		return results;
	}

	/**
	 * Each call builds a new view, lists, adapters and dialog, so results from an earlier dialog
	 * are dropped.
	 */
	private void showScanBtnView() {
		mBtDeviceView = getLayoutInflater().inflate(R.layout.layout_bt_devices, null);
		mBtDatas = new ArrayList<>();
		mBtPairedDatas = getPairedData();
		mAlertDialog = new AlertDialog.Builder(mContext)
				.setTitle(getString(R.string.bt_list))
				.setView(mBtDeviceView)
				.setPositiveButton(getString(R.string.bt_scan), null)
				.create();
		mBtListView = mBtDeviceView.findViewById(R.id.listView);
		mBtPairedDeviceView = mBtDeviceView.findViewById(R.id.paired_listView);

		mBtAdapter = new BluetoothAdapter(mContext, R.layout.layout_bluetooth);
		mBtPairedAdapter = new BluetoothAdapter(mContext, R.layout.layout_bluetooth);
		mBtListView.setAdapter(mBtAdapter);
		mBtPairedDeviceView.setAdapter(mBtPairedAdapter);
		mBtListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {    //点击知道连接设备
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions index mBtDatas because onEvent appends to it and the adapter in step.
				BluetoothInfo info = mBtDatas.get(position);
				mHoinPrinter.connect(info.getMac());
				mCurName = info.getName();
				mCurMac = info.getMac();
				mAlertDialog.dismiss();
			}
		});
		mBtPairedDeviceView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BluetoothInfo info = mBtPairedDatas.get(position);
				mHoinPrinter.connect(info.getMac());
				mCurName = info.getName();
				mCurMac = info.getMac();
				mAlertDialog.dismiss();
			}
		});
		// Paired devices are loaded once per dialog; rescanning leaves this list as is.
		mBtPairedAdapter.addAll(mBtPairedDatas);
		mBtPairedAdapter.notifyDataSetChanged();
		mAlertDialog.show();
		mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScanBt();
			}
		});

		startScanBt();
	}

	private void startScanBt() {
		// A new empty list and a cleared adapter restart aligned; adding the empty list changes
		// nothing. New devices then arrive through onEvent event 1.
		mBtDatas = new ArrayList<>();
		if (mBtAdapter != null) {
			mBtAdapter.clear();
			mBtAdapter.addAll(mBtDatas);
			mBtAdapter.notifyDataSetChanged();
		}

		if (mHoinPrinter != null) {
			Toast.makeText(mContext, getString(R.string.scan_start), Toast.LENGTH_SHORT).show();
			mHoinPrinter.startBtDiscovery();
		}
	}

	private void showInputIpDialog() {
		final EditText ipEt = new EditText(mContext);
		ipEt.setText(getString(R.string.default_ip));
		new AlertDialog.Builder(mContext)
				.setTitle(getString(R.string.tip_wifi_ip))
				.setView(ipEt)
				.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The host is trimmed; blank input shows a toast and skips connecting. The
						// outcome arrives later through mCallback.
						String host = ipEt.getText().toString().trim();
						if (!TextUtils.isEmpty(host)) {
							mHoinPrinter.connect(host);
							// mCurMac holds the host so the connected subtitle shows it.
							mCurName = "";
							mCurMac = host;
						} else {
							Toast.makeText(mContext, getString(R.string.ip_is_null), Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton(getString(R.string.btn_cancle), null)
				.show();
	}

	private boolean checkDeviceConnection() {
		if (!mIsConnected) {
			Toast.makeText(mContext, getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.select_printer:
				selectPrinter();
				break;
			case R.id.btn_print_text:
				// Each print action needs both a printer instance and mIsConnected;
				// checkDeviceConnection shows the not-connected toast when the flag is false.
				if (mHoinPrinter != null && checkDeviceConnection()) {
					mHoinPrinter.printText(mEditText.getText().toString(), mDoubleHeight, mDoubleWidth, mFontBold, mCenterPrint);
				}
				break;
			case R.id.btn_print_image:
				if (mHoinPrinter != null && checkDeviceConnection()) {
					// The image flow continues in checkStoragePermission, then onActivityResult,
					// then AsyHandler.
					checkStoragePermission();
				}
				break;
			case R.id.btn_print_bar_code:
				if (mHoinPrinter != null && checkDeviceConnection()) {
					mHoinPrinter.printBarCode();
				}
				break;
			case R.id.btn_print_qr_code:
				if (mHoinPrinter != null && checkDeviceConnection()) {
					mHoinPrinter.printQRCode(1, 6, mEditText.getText().toString());
				}
				break;
			case R.id.btn_open_box:
				if (mHoinPrinter != null && checkDeviceConnection()) {
					mHoinPrinter.openBox();
				}
				break;
			case R.id.btn_test_cutting:
				if (mHoinPrinter != null && checkDeviceConnection()) {
					mHoinPrinter.testCutting();
				}
				break;
			case R.id.query:
				// The text is read as a hex byte in the signed range: "10" gives 16 and "7f" gives
				// 127. "80" or any non-hex text throws NumberFormatException, which is only
				// logged.
				String state = inputState.getText().toString();
				try {
					if (mHoinPrinter != null) {
						mHoinPrinter.getState(Byte.parseByte(state, 16));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Destroying and dropping the instance makes later clicks fall through their null checks.
		if (mHoinPrinter != null) {
			mHoinPrinter.destroy();
		}
		mHoinPrinter = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled; a cancelled pick gives null data and returns silently,
		// while other codes show no_select_img.
		if (requestCode == 1) {
			if (data == null) {
				return;
			}
			Uri uri = data.getData();
			if (uri == null) {
				return;
			}
			String picPath = null;
			// External-storage documents resolve through FilePathUtil, any other URI through
			// UriUtils.
			if (FilePathUtil.isExternalStorageDocument(uri)) {
				picPath = FilePathUtil.getPath(mContext, uri);
			} else {
				picPath = UriUtils.getPath(mContext, uri);
			}
			Toast.makeText(mContext, picPath, Toast.LENGTH_SHORT).show();
			DebugLog.LogD("img path=" + picPath);
			// The path is queued to the background thread rather than printed here.
			mAsyHandler.printImage(picPath);
		} else {

			Toast.makeText(mContext, getString(R.string.no_select_img), Toast.LENGTH_SHORT).show();
		}


	}

	/**
	 * Runs on the AsyHandler thread; a destroyed printer turns the request into a no-op.
	 */
	private void printImage(String filePath) {
		if (mHoinPrinter != null) {
			mHoinPrinter.printImage(filePath, true);
		}
	}

	/**
	 * Static with a weak reference, so queued messages do not keep the fragment alive; a message
	 * arriving after the fragment is collected is dropped.
	 */
	private static class AsyHandler extends Handler {
		private static final int WHAT_PRINT_IMAGE = 1;
		private final WeakReference<PrinterFragment> printerFragmentWeakReference;

		AsyHandler(PrinterFragment printerFragment, Looper looper) {
			super(looper);
			printerFragmentWeakReference = new WeakReference<>(printerFragment);
		}

		void printImage(String filePath) {
			// Message.obtain takes a pooled message and sendToTarget queues it on this handler's
			// looper, so images print in request order, one at a time.
			Message.obtain(this, WHAT_PRINT_IMAGE, filePath).sendToTarget();
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case WHAT_PRINT_IMAGE: {
					PrinterFragment fragment = printerFragmentWeakReference.get();
					if (fragment != null) {
						fragment.printImage((String) msg.obj);
					}
					break;
				}
			}
		}
	}
}
