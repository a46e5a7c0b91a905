/*
 * Shows and edits the signed-in member's profile: account, nickname, birthday, gender, province
 * and head image, all read from the application-wide member object. Taps open picker dialogs or
 * are passed to the host through OnEditInfoBtnClickListener. Picker results go to
 * EditInfoWorker.saveUserInfo with a numeric field code, and the outcome returns as a local
 * broadcast that EditInfoReceiver routes to uploadSuccess, uploadFail, logoutSuccess or
 * logoutFail. A new head image goes from camera or gallery to a crop activity, then to a
 * downsampled decode that is saved and uploaded. The host must be a VVPBookshelfActivity and must
 * set the listener before the nickname, password or logout paths are tapped.
 */
package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPBookshelfActivity;
import com.bravano.vvportal.customview.CircleImageView;
import com.bravano.vvportal.fragment.dialog.ChangeHeaderFragment;
import com.bravano.vvportal.fragment.dialog.DatePickerFragment;
import com.bravano.vvportal.fragment.dialog.GenderPickerFragment;
import com.bravano.vvportal.fragment.dialog.ProvincePickerFragment;
import com.bravano.vvportal.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.interfaces.OnPickerFinishClickListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.tools.image.PickImgTool;
import com.bravano.vvportal.worker.FileWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.EditInfoWorker;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EditInfoFragment extends VVPBaseFragment implements View.OnClickListener, ChangeHeaderFragment.OnHeaderClickListener, OnPickerFinishClickListener, VVPAlertDialog.OnAlertBtnClickListener {
	/**
	 * Request codes for the four results onActivityResult handles; the two gallery codes differ
	 * because a KitKat-or-later document URI is first resolved to a file path, while an older URI
	 * goes straight to cropping.
	 */
	private static final int REQ_CODE_GALLERY_API_19 = 1;
	private static final int REQ_CODE_GALLERY_API_18 = 2;
	private static final int REQ_CODE_CAMERA = 3;
	private static final int REQ_CODE_CROP = 4;

	/**
	 * Each dialog is shown under one of these tags, and initFragments uses the same tags to find
	 * the dialog again after recreation.
	 */
	public static String TAG_FRAG_HEAD = "frag_head";
	public static String TAG_FRAG_DATE_PICKER = "frag_date_picker";
	public static String TAG_FRAG_PROVINCE_PICKER = "frag_province_picker";
	public static String TAG_FRAG_GENDER_PICKER = "frag_gender_picker";

	/**
	 * The camera writes its full photo to tempHeadUri and the crop activity writes its result to
	 * cropHeadUri; both point at fixed files from FileTool and are set in onCreate.
	 */
	private Uri tempHeadUri;
	private Uri cropHeadUri;
	private EditInfoReceiver mReceiver;
	private FragmentManager manager;
	private OnEditInfoBtnClickListener mOnEditInfoBtnClickListener;

	private CircleImageView btnHeader;

	private View btnNickName;
	private View btnBirthday;
	private View btnGender;
	private View btnProvince;
	private View btnModifyPassword;
	private View btnQuit;
	private VVPBookshelfActivity mActivity;
	private TextView tvBirthday;
	private TextView tvProvince;
	private TextView tvNickName;
	private TextView tvAccount;
	private TextView tvGender;

	/**
	 * Pixel size of the head image view, used as the crop output size and as the target when
	 * computing inSampleSize.
	 */
	private int headSize;
	/**
	 * Member province ids are 1-based indexes into this array, and a value of 0 or less means no
	 * province.
	 */
	private String[] provinceArray;

	/**
	 * Tag carried by this fragment's Volley requests (logout and head download) so onDestroy
	 * cancels only those.
	 */
	private String VOLLEY_TAG;

	public static EditInfoFragment newInstance() {

		EditInfoFragment frag = new EditInfoFragment();
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Attaching to any other activity type throws ClassCastException here.
		mActivity = (VVPBookshelfActivity) activity;
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate; cancelling the tagged requests stops their
		// callbacks from reaching this fragment after it is destroyed.
		BroadcastTool.unregisterLocalReceiver(mReceiver);
		MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The time suffix keeps the tags of two instances distinct, so one instance's onDestroy
		// cannot cancel another's requests.
		VOLLEY_TAG = "frag_edit_info" + System.currentTimeMillis();
		manager 		= getFragmentManager();
		
		// The receiver stays registered from here until onDestroy, so results can arrive even
		// while the view is being rebuilt.
		initReceiver();
		tempHeadUri = Uri.fromFile(FileTool.getTempHeadImgFile());
		cropHeadUri = Uri.fromFile(FileTool.getCropHeadImgFile());
		// getDimension returns pixels as a float; the cast truncates it.
		headSize = (int) mActivity.getResources().getDimension(R.dimen.edit_info_user_logo_size);
		provinceArray = mActivity.getResources().getStringArray(R.array.province);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_info, container, false);
		// Views must be found first, because every later step in this sequence uses them.
		getViews(view);
		setListeners();
		initFragments();
		setHeader();
		setViews();
		return view;
	}

	/**
	 * Dialogs that were showing come back from the FragmentManager after recreation without the
	 * listeners set on them through setters, so each one found by tag is given this fragment
	 * again; absent tags are skipped.
	 */
	private void initFragments() {
		Fragment fragHead 			= manager.findFragmentByTag(TAG_FRAG_HEAD);
		// This literal must match the tag used in showLogoutDialog.
		Fragment fragLogout 		= manager.findFragmentByTag("frag_logout");
		Fragment fragGender 		= manager.findFragmentByTag(TAG_FRAG_GENDER_PICKER);
		Fragment fragDate 			= manager.findFragmentByTag(TAG_FRAG_DATE_PICKER);
		Fragment fragProv 			= manager.findFragmentByTag(TAG_FRAG_PROVINCE_PICKER);
		
		if (fragHead != null) {
			((ChangeHeaderFragment) fragHead).setOnHeaderClickListener(this);
		}
		if (fragLogout != null) {
			((VVPAlertDialog) fragLogout).setPosBtnListener(this);
		}
		if (fragGender != null) {
			((GenderPickerFragment) fragGender).setOnPickerFinishClickListener(this);
		}
		if (fragDate != null) {
			((DatePickerFragment) fragDate).setOnPickerFinishClickListener(this);
		}
		if (fragProv != null) {
			((ProvincePickerFragment) fragProv).setOnPickerFinishClickListener(this);
		}
	}

	private void setListeners() {

		btnNickName.setOnClickListener(this);
		btnBirthday.setOnClickListener(this);
		btnGender.setOnClickListener(this);
		btnProvince.setOnClickListener(this);
		btnQuit.setOnClickListener(this);
		btnModifyPassword.setOnClickListener(this);
		btnHeader.setOnClickListener(this);

		setBtnClickable(true);
	}

	private void setBtnClickable(boolean b) {
		btnNickName.setClickable(b);
		btnBirthday.setClickable(b);
		btnGender.setClickable(b);
		btnProvince.setClickable(b);
		btnQuit.setClickable(b);
		btnModifyPassword.setClickable(b);
		btnHeader.setClickable(b);
	}

	/**
	 * Fills every field from the member object; with no member, nothing is set and the layout's
	 * defaults remain.
	 */
	private void setViews() {

		if (MyApplication.instance.member != null) {
			
			// 类型2的帐户不能注销,只有类型1的帐户可以修改密码
			if (MyApplication.instance.member.type == 2) {
				btnQuit.setVisibility(View.GONE);
			} else {
				btnQuit.setVisibility(View.VISIBLE);
				
				if (MyApplication.instance.member.type == 1) {
					btnModifyPassword.setVisibility(View.VISIBLE);
				} else {
					btnModifyPassword.setVisibility(View.GONE);
				}
			}
			
			// Shows the account name if present, else the mobile number, else the mail address.
			if (TextUtils.isEmpty(MyApplication.instance.member.account)) {
				if (TextUtils.isEmpty(MyApplication.instance.member.mobile)) {
					TextTool.setText(tvAccount, MyApplication.instance.member.mail);
				} else {
					TextTool.setText(tvAccount, MyApplication.instance.member.mobile);
				}
			} else {
				TextTool.setText(tvAccount, MyApplication.instance.member.account);
			}
			setNickName(MyApplication.instance.member.nickname);
			
			// A birthday of 0 means unset; any other value is treated as epoch milliseconds and
			// shown as yyyy-MM-dd.
			if (MyApplication.instance.member.birthday == 0) {
				tvBirthday.setText("");
			} else {
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
				TextTool.setText(tvBirthday, f.format(new Date(MyApplication.instance.member.birthday)));
			}
			
			if (MyApplication.instance.member.province <= 0) {
				TextTool.setText(tvProvince, "");
			} else {
				// Converts the 1-based id to an array index, so province 3 shows provinceArray[2].
				TextTool.setText(tvProvince, provinceArray[MyApplication.instance.member.province - 1]);
			}
			
			// Gender 1 is male and 2 is female; any other value leaves the field blank.
			if (MyApplication.instance.member.gender == 1) {
				tvGender.setText(getResources().getString(R.string.gender_male));
			} else if (MyApplication.instance.member.gender == 2) {
				tvGender.setText(getResources().getString(R.string.gender_female));
			} else {
				tvGender.setText("");
			}
		}
	}

	private void getViews(View view) {
		btnNickName = view.findViewById(R.id.rl_edit_info_nick_name);
		btnBirthday = view.findViewById(R.id.rl_edit_info_birthday);
		btnGender = view.findViewById(R.id.rl_edit_info_gender);
		btnProvince = view.findViewById(R.id.rl_edit_info_province);
		btnModifyPassword = view.findViewById(R.id.rl_edit_info_modify_password);
		btnQuit = view.findViewById(R.id.rl_edit_info_quit);
		btnHeader = (CircleImageView) view.findViewById(R.id.iv_edit_info_head);

		tvNickName = (TextView) view.findViewById(R.id.tv_edit_info_nick_name);
		tvBirthday = (TextView) view.findViewById(R.id.tv_edit_info_birthday);
		tvProvince = (TextView) view.findViewById(R.id.tv_edit_info_province);
		tvGender = (TextView) view.findViewById(R.id.tv_edit_info_gender);
		tvAccount = (TextView) view.findViewById(R.id.tv_edit_info_account);
	}

	@Override
	public void onClick(View v) {
		// No tap is handled without a member, for a type 2 account, or when UITool.quickClick()
		// returns true, so type 2 accounts cannot edit any field, including the head image.
		if (MyApplication.instance.member == null || MyApplication.instance.member.type == 2 || UITool.quickClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.iv_edit_info_head:
			ChangeHeaderFragment frag = ChangeHeaderFragment.newInstance();
			// Set before showing so the dialog can call back onCameraClick or onPhotoClick.
			frag.setOnHeaderClickListener(this);
			frag.show(manager, TAG_FRAG_HEAD);
			break;
		case R.id.rl_edit_info_nick_name:
			// Nickname editing happens in the host; the listener must already be set or this call
			// throws NullPointerException.
			mOnEditInfoBtnClickListener.onNickNameClick();
			break;
		case R.id.rl_edit_info_gender:
			GenderPickerFragment fragGender = GenderPickerFragment.newInstance();
			fragGender.setOnPickerFinishClickListener(EditInfoFragment.this);
			fragGender.show(manager, TAG_FRAG_GENDER_PICKER);
			break;
		case R.id.rl_edit_info_birthday:
			DatePickerFragment fragDate = DatePickerFragment.newInstance();
			fragDate.setOnPickerFinishClickListener(EditInfoFragment.this);
			fragDate.show(manager, TAG_FRAG_DATE_PICKER);
			break;
		case R.id.rl_edit_info_province:
			ProvincePickerFragment fragProv = ProvincePickerFragment.newInstance();
			fragProv.setOnPickerFinishClickListener(EditInfoFragment.this);
			fragProv.show(manager, TAG_FRAG_PROVINCE_PICKER);
			break;
		case R.id.rl_edit_info_modify_password:
			mOnEditInfoBtnClickListener.onModifyPasswordClick();
			break;
		case R.id.rl_edit_info_quit:
			showLogoutDialog();
			break;
		}
	}

	/**
	 * The quit button stays disabled while the request is in flight. The response is not judged
	 * here: EditInfoWorker parses it, and the outcome comes back as a broadcast with flag 51 that
	 * re-enables the button through logoutSuccess or logoutFail.
	 */
	private void logout() {
		if (RequestWorker.networkIsAvailable()) {
			btnQuit.setClickable(false);

			RequestWorker.logout(VOLLEY_TAG, new VVPRequestCallback() {

				@Override
				public void onResponse(String response) {
					// 51: 注销
					EditInfoWorker.parseLogout(51, response);
				}

				@Override
				public void onError() {
					// A transport error skips the broadcast path and fails directly.
					logoutFail();
				}
			});
		} else {
			mActivity.networkErrorToast();
		}
	}

	private void logoutFail() {
		btnQuit.setClickable(true);
		mActivity.showToast(R.string.logout_fail);
	}

	private void logoutSuccess() {
		btnQuit.setClickable(true);
		
		mActivity.showToast(R.string.logout_success);
		mOnEditInfoBtnClickListener.onLogoutSuccess();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Public so the host can refresh the nickname; uploadSuccess also calls it after a nickname
	 * save.
	 */
	public void setNickName(String name) {
		TextTool.setText(tvNickName, name);
	}

	@Override
	public void onCameraClick() {
		getImgFromCamera();
	}

	@Override
	public void onPhotoClick() {
		getImgFromGallery();
	}

	private void getImgFromCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes the photo to tempHeadUri, which is why the result
		// intent's data is not read for REQ_CODE_CAMERA.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, tempHeadUri);
		startActivityForResult(intent, REQ_CODE_CAMERA);
	}

	private void getImgFromGallery() {
		Intent i = new Intent().setType("image/*");

		// On KitKat and later the picker returns a document URI, which PickImgTool converts to a
		// file path; older versions return a URI that is passed to the crop activity as is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			startActivityForResult(i.setAction(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE),
					REQ_CODE_GALLERY_API_19);
		} else {
			startActivityForResult(i.setAction(Intent.ACTION_GET_CONTENT), REQ_CODE_GALLERY_API_18);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, capture or crop stops the chain here, so nothing is cropped, saved or
		// uploaded.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == REQ_CODE_GALLERY_API_19) {

			String path = PickImgTool.getPath(MyApplication.instance, data.getData());

			if (path != null) {
				cropImg(Uri.fromFile(new File(path)));
			} else {
				// When no file path can be resolved, the user sees a toast and no crop is started.
				Toast.makeText(mActivity, R.string.get_image_from_phone_after_kit_cat, Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == REQ_CODE_GALLERY_API_18) {

			cropImg(data.getData());
		} else if (requestCode == REQ_CODE_CAMERA) {

			cropImg(tempHeadUri);
		} else if (requestCode == REQ_CODE_CROP) {

			// The cropped image is read from cropHeadUri, where EXTRA_OUTPUT told the crop
			// activity to write it, not from the result intent.
			setCroppedHeader(cropHeadUri);
		}
	}

	/**
	 * Asks for a square 1:1 crop scaled to headSize by headSize in JPEG. With return-data false,
	 * the bitmap is written to cropHeadUri instead of being returned in the intent, and the result
	 * arrives as REQ_CODE_CROP.
	 */
	private void cropImg(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", headSize);
		intent.putExtra("outputY", headSize);
		intent.putExtra("scale", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropHeadUri);
		startActivityForResult(intent, REQ_CODE_CROP);
	}

	/**
	 * Decodes in two passes: the first reads only the bounds, and the second decodes with a sample
	 * size that averages the per-axis ratios to headSize. For a 600x400 image and headSize 200,
	 * the sample size is (3 + 2) / 2 = 2. A result below 1, as for an image smaller than headSize,
	 * decodes at full size. The bitmap is saved through FileWorker and then uploaded with field
	 * code 4.
	 */
	private void setCroppedHeader(Uri uri) {
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();

			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(MyApplication.instance.getContentResolver().openInputStream(uri), null, opt);
			int outHeight = opt.outHeight;
			int outWidth  = opt.outWidth;

			int scale = (outHeight / headSize + outWidth / headSize) / 2;
			opt.inJustDecodeBounds = false;
			opt.inSampleSize = scale;

			Bitmap headBitmap = BitmapFactory.decodeStream(
					MyApplication.instance.getContentResolver().openInputStream(uri), null, opt);
			FileWorker.saveHeadImg(headBitmap);

			// The upload only starts when the second decode produced a bitmap; the outcome returns
			// as a broadcast with type 4.
			if (headBitmap != null) {
				
				if (RequestWorker.networkIsAvailable()) {
					// 4: 头像
					EditInfoWorker.saveUserInfo(4, null);
				} else {
					mActivity.networkErrorToast();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the head image in three levels, keyed by the MD5 of the head URL: the memory LRU
	 * cache, then the disk cache (read synchronously on this thread), then a Volley download
	 * limited to 300x300. A downloaded image fills both caches; a failed download shows the
	 * default head. Nothing is done without a member.
	 */
	public void setHeader() {

		if (MyApplication.instance.member != null) {

			final String url = ImageTool.getUserHeadUrl();
			Bitmap headBitmap = MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(url));
			
			if (headBitmap != null) {
				btnHeader.setImageBitmap(headBitmap);
			} else {
				Bitmap diskBitmap = MyApplication.instance.mDiskCache.getImageSync(VVPMD5.md5(url));
				
				if (diskBitmap != null) {
					MyApplication.instance.mMemoryCache.addToLruCache(VVPMD5.md5(url),
							diskBitmap);
					btnHeader.setImageBitmap(diskBitmap);
				} else {
					ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {

						@Override
						public void onResponse(Bitmap Response) {
							
							MyApplication.instance.mMemoryCache.addToLruCache(VVPMD5.md5(url), Response);
							MyApplication.instance.mDiskCache.putBitmap(VVPMD5.md5(url), Response);
							btnHeader.setImageBitmap(Response);
						}
					}, 300, 300, ImageView.ScaleType.CENTER, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							
							btnHeader.setImageResource(R.mipmap.ic_member_head_def);
						}
					});
					// Tagged so onDestroy cancels a download that is still pending.
					request.setTag(VOLLEY_TAG);
					MyApplication.instance.mRequestQueue.add(request);
				}
			}
		}
	}

	@Override
	public void onDatePickerFinishClick(String date) {
		
		// The picked date string is passed through unchanged with field code 0; the result returns
		// as a broadcast.
		if (RequestWorker.networkIsAvailable()) {
			// 0: 生日
			EditInfoWorker.saveUserInfo(0, date);
		} else {
			mActivity.networkErrorToast();
		}
	}

	@Override
	public void onProvincePickerFinishClick(String province) {
		
		// Maps the chosen name back to its 1-based id, so the third entry becomes 3; a name not in
		// the array leaves 0.
		int provinceId = 0;
		for (int i = 0; i < provinceArray.length; i++) {
			if (province.equals(provinceArray[i])) {
				provinceId = i + 1;
				break;
			}
		}
		
		if (RequestWorker.networkIsAvailable()) {
			// 1: 省份
			EditInfoWorker.saveUserInfo(1, provinceId);
		} else {
			mActivity.networkErrorToast();
		}
	}

	@Override
	public void onGenderPickerFinishClick(String gender) {
		
		// Any string other than the female label is sent as 1, male.
		int genderType;
		if (gender.equals(getResources().getString(R.string.gender_female))) {
			genderType = 2;
		} else {
			genderType = 1;
		}
		
		if (RequestWorker.networkIsAvailable()) {
			// 2: 性别
			EditInfoWorker.saveUserInfo(2, genderType);
		} else {
			mActivity.networkErrorToast();
		}
	}

	/**
	 * The tag is not checked, so a positive click from any alert dialog that has this listener
	 * starts logout; the shown code gives the listener only to the logout dialog.
	 */
	@Override
	public void onAlertPosClick(String tag, View v) {
		logout();
	}

	@Override
	public void onAlertNegClick(String tag, View v) {
	}

	private void showLogoutDialog() {

		Resources res = getResources();
		// Uses the same "frag_logout" tag that initFragments looks up, so the positive-button
		// listener is restored after recreation.
		final VVPAlertDialog dialog = VVPAlertDialog.newInstance("frag_logout",
				res.getString(R.string.alert_dialog_ok),
				res.getString(R.string.alert_dialog_cancel),
				res.getString(R.string.logout_text),
				res.getString(R.string.logout_title), true, true);
		dialog.show(manager, "frag_logout");
		dialog.setPosBtnListener(this);
	}
	
	/**
	 * Callbacks to the host: nickname and password editing happen outside this fragment, and the
	 * save-nick and save-head callbacks fire when a type 3 or type 4 result broadcast arrives.
	 */
	public interface OnEditInfoBtnClickListener {
		public void onNickNameClick();

		public void onModifyPasswordClick();

		public void onLogoutSuccess();
		
		public void onSaveNickFail();
		
		public void onSaveNickSuccess();
		
		public void onSaveHeadSuccess();
	}

	public void setOnEditInfoBtnClickListener(OnEditInfoBtnClickListener mListener) {
		this.mOnEditInfoBtnClickListener = mListener;
	}
	
	/**
	 * The worker reports results on these two local actions. The extras key_worker_flag (50 for
	 * saving info, 51 for logout), key_worker_data (1 for success) and key_worker_data_2 (the
	 * field type) tell the receiver what happened.
	 */
	private void initReceiver() {

		mReceiver = new EditInfoReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("edit_info_fail");
		mFilter.addAction("edit_info_success");
		
		BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
	}
	
	class EditInfoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// When BroadcastTool.sendLocalBroadcastDelay(mActivity, intent) returns true, this
			// broadcast is not handled in this call.
			if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
				return;
			}
			
			String action = intent.getAction();
			int flag = intent.getIntExtra("key_worker_flag", -1);
			
			if (action.equals("edit_info_success")) {
				
				int result = intent.getIntExtra("key_worker_data", -1);
				
				// 50: 保存用户信息, 51: 注销
				if (flag == 50) {
					
					int type = intent.getIntExtra("key_worker_data_2", -1);
					
					// A success result with no field type is ignored; any result other than 1 is
					// reported as a failure for that type.
					if (result == 1) {
						if (type == -1) {
							return;
						} else {
							uploadSuccess(type);
						}
					} else {
						uploadFail(type);
					}
					
				} else if (flag == 51) {
					
					if (result == 1) {
						logoutSuccess();
					} else if (result == 1215) {// 结果为1215时不提示失败
						return;
					} else {
						logoutFail();
					}
				}
				
			} else if (action.equals("edit_info_fail")) {
				
				// A failure broadcast is routed by flag alone, without checking a result code.
				int type = intent.getIntExtra("key_worker_data_2", -1);
				
				if (flag == 50) {
					uploadFail(type);
				} else if (flag == 51) {
					logoutFail();
				}
			}
		}
	}
	
	/**
	 * Shows the failure toast for any field, and only a nickname failure also notifies the host.
	 */
	private void uploadFail(int type) {
		mActivity.showToast(R.string.save_info_fail);
		
		// 3: 昵称
		if (type == 3) {
			mOnEditInfoBtnClickListener.onSaveNickFail();
		}
	}
	
	/**
	 * Re-renders just the field named by type, reading its new value from the member object, then
	 * shows the success toast for any type. With no member, nothing happens, not even the toast.
	 */
	private void uploadSuccess(int type) {
		
		if (MyApplication.instance.member != null) {
			
			// 0: 生日, 1: 省份, 2: 性别, 3: 昵称, 4: 头像
			if (type == 3) {
				setNickName(MyApplication.instance.member.nickname);
				mOnEditInfoBtnClickListener.onSaveNickSuccess();
			} else if (type == 0) {
				
				if (MyApplication.instance.member.birthday != 0) {
					SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
					TextTool.setText(tvBirthday, f.format(new Date(MyApplication.instance.member.birthday)));
				} else {
					tvBirthday.setText("");
				}
			} else if (type == 1) {
				
				if (MyApplication.instance.member.province <= 0) {
					TextTool.setText(tvProvince, "");
				} else {
					TextTool.setText(tvProvince, provinceArray[MyApplication.instance.member.province - 1]);
				}
			} else if (type == 2) {
				
				if (MyApplication.instance.member.gender == 1) {
					tvGender.setText(getResources().getString(R.string.gender_male));
				} else if (MyApplication.instance.member.gender == 2) {
					tvGender.setText(getResources().getString(R.string.gender_female));
				} else {
					tvGender.setText("");
				}
			} else if (type == 4) {
				// Reloads the head image through the cache lookup in setHeader before notifying
				// the host.
				setHeader();
				mOnEditInfoBtnClickListener.onSaveHeadSuccess();
			}
			mActivity.showToast(R.string.save_info_success);
		}
	}
}
