/*
 * Keeps one shared controller that opens the app's screens and system pickers for a calling
 * Activity, and starts or stops the background ReceiveService. getController builds the single
 * instance from the first Context it receives, and the constructor creates one ClientContext that
 * every later caller shares. Each go method builds an explicit or implicit Intent and packs its
 * arguments under fixed extra keys. It then either starts the screen or starts it for a result
 * tagged with a REQUEST_ constant, which the caller's onActivityResult must match. Receiving
 * screens must read the same keys and types written here, or they get null or a default value.
 */
package com.garrivik.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.garrivik.bean.Attachment;
import com.garrivik.bean.Contact;
import com.garrivik.bean.MedicalRecord;
import com.garrivik.bean.MedicalReport;
import com.garrivik.bean.MenuItem;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Performance;
import com.garrivik.bean.Session;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.medicalcircle.ys.activity.AboutActivity;
import com.garrivik.medicalcircle.ys.activity.AddAndInviteFriendsActivity;
import com.garrivik.medicalcircle.ys.activity.AddBloodGlucoseActivity;
import com.garrivik.medicalcircle.ys.activity.AddBloodOxygenActivity;
import com.garrivik.medicalcircle.ys.activity.AddBloodPressureActivity;
import com.garrivik.medicalcircle.ys.activity.AddBodyTemperatureActivity;
import com.garrivik.medicalcircle.ys.activity.AddBodyWeightActivity;
import com.garrivik.medicalcircle.ys.activity.AddFriendsActivity;
import com.garrivik.medicalcircle.ys.activity.AddFriendsPostscriptActivity;
import com.garrivik.medicalcircle.ys.activity.AddGroupConsultationActivity;
import com.garrivik.medicalcircle.ys.activity.AddHeartRateActivity;
import com.garrivik.medicalcircle.ys.activity.AddMedicalRecordActivity;
import com.garrivik.medicalcircle.ys.activity.AddMenuActivity;
import com.garrivik.medicalcircle.ys.activity.AddPerformanceActivity;
import com.garrivik.medicalcircle.ys.activity.AddTimedReminderActivity;
import com.garrivik.medicalcircle.ys.activity.AgreementActivity;
import com.garrivik.medicalcircle.ys.activity.BankInfoActivity;
import com.garrivik.medicalcircle.ys.activity.BloodGlucoseActivity;
import com.garrivik.medicalcircle.ys.activity.BloodOxygenActivity;
import com.garrivik.medicalcircle.ys.activity.BloodPressureActivity;
import com.garrivik.medicalcircle.ys.activity.BodyTemperatureActivity;
import com.garrivik.medicalcircle.ys.activity.BodyWeightActivity;
import com.garrivik.medicalcircle.ys.activity.BrDetailActivity;
import com.garrivik.medicalcircle.ys.activity.BrListActivity;
import com.garrivik.medicalcircle.ys.activity.BrStatisticsActivity;
import com.garrivik.medicalcircle.ys.activity.BrandZoneActivity;
import com.garrivik.medicalcircle.ys.activity.ChatActivity;
import com.garrivik.medicalcircle.ys.activity.ChatDetailActivity;
import com.garrivik.medicalcircle.ys.activity.ConsultationActivity;
import com.garrivik.medicalcircle.ys.activity.ContactInvActivity;
import com.garrivik.medicalcircle.ys.activity.ContactSelectActivity;
import com.garrivik.medicalcircle.ys.activity.DirectInvitationActivity;
import com.garrivik.medicalcircle.ys.activity.DoctorSearchActivity;
import com.garrivik.medicalcircle.ys.activity.DoctorSearchActivity4;
import com.garrivik.medicalcircle.ys.activity.DoctorSearchActivity6;
import com.garrivik.medicalcircle.ys.activity.DoctorSearchResultActivity;
import com.garrivik.medicalcircle.ys.activity.DrugsDetail;
import com.garrivik.medicalcircle.ys.activity.ExpandableListview;
import com.garrivik.medicalcircle.ys.activity.FamilyHistoryActivity;
import com.garrivik.medicalcircle.ys.activity.FeedbackActivity;
import com.garrivik.medicalcircle.ys.activity.FileDetailActivity;
import com.garrivik.medicalcircle.ys.activity.FindFriendsActivity;
import com.garrivik.medicalcircle.ys.activity.FindPwdActivity;
import com.garrivik.medicalcircle.ys.activity.FriendRequsetActivity;
import com.garrivik.medicalcircle.ys.activity.HabitsActivity;
import com.garrivik.medicalcircle.ys.activity.HealthConsultationActivity;
import com.garrivik.medicalcircle.ys.activity.HealthStoreActivity;
import com.garrivik.medicalcircle.ys.activity.HealthStoreActivity2;
import com.garrivik.medicalcircle.ys.activity.HeartRateActivity;
import com.garrivik.medicalcircle.ys.activity.ImageMulPreviewActivity;
import com.garrivik.medicalcircle.ys.activity.ImageMulPreviewActivity2;
import com.garrivik.medicalcircle.ys.activity.ImageMulSelectActivity;
import com.garrivik.medicalcircle.ys.activity.ImagePreviewActivity;
import com.garrivik.medicalcircle.ys.activity.InviteDoctorActivity;
import com.garrivik.medicalcircle.ys.activity.InviteFriendsActivity;
import com.garrivik.medicalcircle.ys.activity.ListMenuActivity;
import com.garrivik.medicalcircle.ys.activity.LoginActivity;
import com.garrivik.medicalcircle.ys.activity.MainActivity;
import com.garrivik.medicalcircle.ys.activity.MedicalExaminationReportActivity2;
import com.garrivik.medicalcircle.ys.activity.MedicalRecordDetailActivity;
import com.garrivik.medicalcircle.ys.activity.MedicineDictionaryActivity;
import com.garrivik.medicalcircle.ys.activity.MessageReminderActivity;
import com.garrivik.medicalcircle.ys.activity.MobileBindActivity;
import com.garrivik.medicalcircle.ys.activity.MobileVerifyActivity;
import com.garrivik.medicalcircle.ys.activity.ModifyGroupInfoActivity;
import com.garrivik.medicalcircle.ys.activity.ModifyMobileActivity;
import com.garrivik.medicalcircle.ys.activity.ModifyPasswordActivity;
import com.garrivik.medicalcircle.ys.activity.ModifyUserInfoActivity;
import com.garrivik.medicalcircle.ys.activity.MoreActivity;
import com.garrivik.medicalcircle.ys.activity.MyGroupActivity;
import com.garrivik.medicalcircle.ys.activity.MyMedicalRecordsActivity;
import com.garrivik.medicalcircle.ys.activity.MyPerformanceActivity;
import com.garrivik.medicalcircle.ys.activity.NewConsultationChatActivity;
import com.garrivik.medicalcircle.ys.activity.NewsDetailsActivity;
import com.garrivik.medicalcircle.ys.activity.NewsPageActivity;
import com.garrivik.medicalcircle.ys.activity.OrderDetailActivity;
import com.garrivik.medicalcircle.ys.activity.OrderListActivity;
import com.garrivik.medicalcircle.ys.activity.PerformanceDetailActivity;
import com.garrivik.medicalcircle.ys.activity.QRCaptureActivity;
import com.garrivik.medicalcircle.ys.activity.QRCodeCardActivity;
import com.garrivik.medicalcircle.ys.activity.RecommendationsActivity;
import com.garrivik.medicalcircle.ys.activity.RegisterActivity;
import com.garrivik.medicalcircle.ys.activity.RegisterActivity2;
import com.garrivik.medicalcircle.ys.activity.ReplyConsultationChatActivity;
import com.garrivik.medicalcircle.ys.activity.SelectAreaActivity;
import com.garrivik.medicalcircle.ys.activity.SelfCheckActivity;
import com.garrivik.medicalcircle.ys.activity.SelfCheckCalenderActivity;
import com.garrivik.medicalcircle.ys.activity.SessionActivity;
import com.garrivik.medicalcircle.ys.activity.ShareCircleActivity;
import com.garrivik.medicalcircle.ys.activity.SystemMessageActivity;
import com.garrivik.medicalcircle.ys.activity.TextContentActivity;
import com.garrivik.medicalcircle.ys.activity.TimedReminderActivity;
import com.garrivik.medicalcircle.ys.activity.TimedReminderDetailActivity;
import com.garrivik.medicalcircle.ys.activity.UnitContactActivity;
import com.garrivik.medicalcircle.ys.activity.UnitContactSelectActivity;
import com.garrivik.medicalcircle.ys.activity.UseDrugsDetails;
import com.garrivik.medicalcircle.ys.activity.UserCommentActivity;
import com.garrivik.medicalcircle.ys.activity.UserDetailActivity;
import com.garrivik.medicalcircle.ys.activity.UserInfoActivity;
import com.garrivik.medicalcircle.ys.activity.WatchCommentsActivity;
import com.garrivik.medicalcircle.ys.activity.YsDetailActivity;

import java.util.ArrayList;

public class ClientController {

    /**
     * The single shared instance. It stays null until the first getController call, and that
     * method's synchronization is what guards its creation.
     */
    private static ClientController controller = null;

    /**
     * These are the request codes passed to startActivityForResult and handed back to the caller's
     * onActivityResult. The 26 constants run from 1 to 26 with no two equal. Several launchers
     * share one code, though: every add screen uses REQUEST_ADD_RECORD, and three detail screens
     * use REQUEST_DETAIL. A caller that starts more than one of them cannot tell them apart by
     * request code alone.
     */
    public static final int REQUEST_IMAGE = 1;
    public static final int REQUEST_CAMERA = 2;
    public static final int REQUEST_FILE = 3;
    public static final int REQUEST_VIDEO = 4;
    public static final int REQUEST_CAMERA_AND_IMAGE = 5;
    public static final int REQUEST_SELECT_CONTACT = 6;
    public static final int REQUEST_FILE_DETAIL = 7;
    public static final int REQUEST_ADD_RECORD = 8;
    public static final int REQUEST_SELECT_DATA = 9;
    public static final int REQUEST_ADD_FRIEND = 10;
    public static final int REQUEST_IMAGE_MULSELECT = 11;
    public static final int REQUEST_MODIFY_GROUP_INFO = 12;
    public static final int REQUEST_CHAT_DETAIL = 13;
    public static final int REQUEST_USER_INFO = 14;
    public static final int REQUEST_MENU = 15;
    public static final int REQUEST_SELECT_CONTACT_SHARE = 16;
    public static final int REQUEST_DETAIL = 17;
    public static final int REQUEST_VERIFY_MOBILE = 18;
    public static final int REQUEST_MODIFY_MOBILE = 19;
    public static final int REQUEST_ORDER_DETAIL = 20;
    public static final int REQUEST_USEDRUGS = 21;
    public static final int REQUEST_CROP = 22;
    /**
     * 点评完成
     */
    public static final int REQUEST_DO_REVIEW = 23;
    /**
     * Only goNewConsultationChatActivity returns this code.
     */
    public static final int REQUEST_CHANGE_FRAGMENT = 24;
    public static final int REQUEST_MODIFY = 25;
    public static final int REQUEST_BIND = 26;

    /**
     * The context captured by the first getController call. It is used only for the receive
     * service and for shared preferences. Every screen launch goes through the Activity argument
     * instead, so this context is never used to start screens.
     */
    private final Context context;

    /**
     * Created once in the constructor and returned by getClientContext. Every holder of the
     * controller therefore sees the same ClientContext and whatever state it holds.
     */
    private ClientContext clientContext;

    private Activity chatActivity;

    /**
     * Private, so getController is the only way to obtain an instance, which keeps the
     * single-instance rule.
     */
    private ClientController(Context context) {
        this.context = context;
        this.createContext();
    }

    /**
     * Synchronized lazy initialization. The first call stores its context and builds the
     * controller. Every later call returns that same object and ignores the context it is given.
     * The context passed first therefore stays in use for startReceiveService, stopReceiveService
     * and saveReviewState for the life of the process.
     */
    public static synchronized ClientController getController(Context context) {
        if (controller == null) {
            controller = new ClientController(context);
        }
        return controller;
    }

    /**
     * Assigns a fresh ClientContext. It is called only from the constructor, so it runs once per
     * controller.
     */
    private void createContext() {
        clientContext = new ClientContext();
    }

    public ClientContext getClientContext() {
        return clientContext;
    }

    /**
     * Starts ReceiveService through the stored context. Under Android's startService rules, a
     * repeated call sends another start request to the running service rather than creating a
     * second one.
     */
    public void startReceiveService() {
        Intent service = new Intent(context, ReceiveService.class);
        context.startService(service);
    }

    /**
     * Stops ReceiveService through the stored context. Under Android's rules a single stop ends a
     * started service no matter how many start requests came before it, unless something is still
     * bound to it.
     */
    public void stopReceiveService() {
        Intent service = new Intent(context, ReceiveService.class);
        context.stopService(service);
    }

    /**
     * The owner id travels under key id. The screen is started without a result, so the caller is
     * not told when it closes.
     */
    public void goMyMedicalRecordsActivity(Activity activity, String id) {
        Intent it = new Intent(activity, MyMedicalRecordsActivity.class);
        it.putExtra("id", id);
        activity.startActivity(it);
    }

    public void goMedicineDictionaryActivity(Activity activity) {
        Intent it = new Intent(activity, MedicineDictionaryActivity.class);
        activity.startActivity(it);
    }

    public void goDoctorSearchActivity(Activity activity) {
        Intent it = new Intent(activity, DoctorSearchActivity.class);
        activity.startActivity(it);
    }

    /**
     * The id given as targetId is written under key id, not targetId, so the receiver reads it as
     * id.
     */
    public void goSelfCheckActivity(Activity activity, String targetId) {
        Intent it = new Intent(activity, SelfCheckActivity.class);
        it.putExtra("id", targetId);
        activity.startActivity(it);
    }

    public void goShareCircleActivity(Activity activity) {
        Intent it = new Intent(activity, ShareCircleActivity.class);
        activity.startActivity(it);
    }

    /**
     * Wraps the Session in a Bundle with putSerializable. putExtras merges that Bundle into the
     * intent's extras, so the chat screen reads it under key session exactly as if putExtra had
     * been used.
     */
    public void goChatActivity(Activity activity, Session session) {
        Intent it = new Intent(activity, ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("session", session);
        it.putExtras(bundle);
        activity.startActivity(it);
    }

    public void goFindDrugsActivity(Activity activity) {
        Intent it = new Intent(activity, ExpandableListview.class);
        activity.startActivity(it);
    }

    public void goBrandZoneActivity(Activity activity) {
        Intent it = new Intent(activity, BrandZoneActivity.class);
        activity.startActivity(it);
    }

    /**
     * The drug id is sent as an int under key id. Most other id extras in this class are Strings,
     * so this receiver must read it as an int.
     */
    public void goDrugsDetailActivity(Activity activity, int id) {
        Intent it = new Intent(activity, DrugsDetail.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        it.putExtras(bundle);
        activity.startActivity(it);
    }

    /**
     * Started for REQUEST_VERIFY_MOBILE, so the caller receives the outcome in onActivityResult.
     * The type value is forwarded unchanged under key type.
     */
    public void goMobileVerifyActivity(Activity activity, int type) {
        Intent it = new Intent(activity, MobileVerifyActivity.class);
        it.putExtra("type", type);
        activity.startActivityForResult(it, REQUEST_VERIFY_MOBILE);
    }

    /**
     * The mobile number and verification code are passed under keys mobile and verifyCode. This
     * screen is started without a result.
     */
    public void goFindPwdActivity(Activity activity, String mobile, String verifyCode) {
        Intent it = new Intent(activity, FindPwdActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("verifyCode", verifyCode);
        bundle.putString("mobile", mobile);
        it.putExtras(bundle);
        activity.startActivity(it);
    }

    /**
     * Passes the same mobile and verifyCode keys as goFindPwdActivity, but opens RegisterActivity.
     */
    public void goRegisterActivity(Activity activity, String mobile, String verifyCode) {
        Intent it = new Intent(activity, RegisterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("verifyCode", verifyCode);
        bundle.putString("mobile", mobile);
        it.putExtras(bundle);
        activity.startActivity(it);
    }

    /**
     * This no-argument overload opens RegisterActivity2, not RegisterActivity. The Bundle it
     * merges is empty, so that screen receives no extras.
     */
    public void goRegisterActivity(Activity activity) {
        Intent it = new Intent(activity, RegisterActivity2.class);
        Bundle bundle = new Bundle();
        it.putExtras(bundle);
        activity.startActivity(it);
    }

    /**
     * Puts the target under key targetId, whereas the vital-sign add launchers below use key id
     * for their target. Each receiving screen must read the key its own launcher writes.
     */
    public void goAddPerformanceActivity(Activity activity, String targetId) {
        Intent it = new Intent(activity, AddPerformanceActivity.class);
        it.putExtra("targetId", targetId);
        activity.startActivityForResult(it, REQUEST_ADD_RECORD);
    }

    /**
     * The Performance goes under key data. The screen returns REQUEST_DETAIL, the same code used
     * by goMedicalRecordDetailActivity and goInviteDoctorActivity.
     */
    public void goPerformanceDetailActivity(Activity activity, Performance data) {
        Intent it = new Intent(activity, PerformanceDetailActivity.class);
        it.putExtra("data", data);
        activity.startActivityForResult(it, REQUEST_DETAIL);
    }

    /**
     * Same as the two-argument overload plus a path extra. Both overloads return
     * REQUEST_ADD_RECORD, so the request code does not show which one ran; the receiver can check
     * whether path is present.
     */
    public void goAddPerformanceActivity(Activity activity, String targetId,
                                         String path) {
        Intent it = new Intent(activity, AddPerformanceActivity.class);
        it.putExtra("targetId", targetId);
        it.putExtra("path", path);
        activity.startActivityForResult(it, REQUEST_ADD_RECORD);
    }

    public void goMyPerformanceActivity(Activity activity, String id) {
        Intent it = new Intent(activity, MyPerformanceActivity.class);
        it.putExtra("id", id);
        activity.startActivity(it);
    }

    /**
     * Uses key targetId like the performance launcher and shares REQUEST_ADD_RECORD with it.
     */
    public void goAddMedicalRecordActivity(Activity activity, String targetId) {
        Intent it = new Intent(activity, AddMedicalRecordActivity.class);
        it.putExtra("targetId", targetId);
        activity.startActivityForResult(it, REQUEST_ADD_RECORD);
    }

    /**
     * The path variant adds key path. Without it the receiver sees null for path.
     */
    public void goAddMedicalRecordActivity(Activity activity, String targetId,
                                           String path) {
        Intent it = new Intent(activity, AddMedicalRecordActivity.class);
        it.putExtra("targetId", targetId);
        it.putExtra("path", path);
        activity.startActivityForResult(it, REQUEST_ADD_RECORD);
    }

    /**
     * The MedicalRecord is passed under key data and the screen returns REQUEST_DETAIL.
     */
    public void goMedicalRecordDetailActivity(Activity activity,
                                              MedicalRecord data) {
        Intent it = new Intent(activity, MedicalRecordDetailActivity.class);
        it.putExtra("data", data);
        activity.startActivityForResult(it, REQUEST_DETAIL);
    }

    /**
     * The type argument serves as both an extra and the request code, so onActivityResult receives
     * that same value back. A type equal to one of the REQUEST_ constants would collide with that
     * request in the same caller; for example, type 3 would arrive looking like REQUEST_FILE.
     */
    public void goSelectAreaActivity(Activity activity, int type, String data) {
        Intent it = new Intent(activity, SelectAreaActivity.class);
        it.putExtra("type", type);
        it.putExtra("data", data);
        activity.startActivityForResult(it, type);
    }

    public void goAddFriendsActivity(Activity activity) {
        Intent it = new Intent(activity, AddFriendsActivity.class);
        activity.startActivity(it);
    }

    /**
     * BrDetailActivity, YsDetailActivity and UserDetailActivity all take the Contact under the
     * same key contact.
     */
    public void goBrDetailActivity(Activity activity, Contact contact) {
        Intent it = new Intent(activity, BrDetailActivity.class);
        it.putExtra("contact", contact);
        activity.startActivity(it);
    }

    public void goYsDetailActivity(Activity activity, Contact contact) {
        Intent it = new Intent(activity, YsDetailActivity.class);
        it.putExtra("contact", contact);
        activity.startActivity(it);
    }

    /**
     * The four search filters are sent as separate String extras. Any of them may be null, and a
     * null arrives at the receiver as null.
     */
    public void goDoctorSearchResultActivity(Activity activity, String city,
                                             String profession, String department, String position) {
        Intent it = new Intent(activity, DoctorSearchResultActivity.class);
        it.putExtra("city", city);
        it.putExtra("profession", profession);
        it.putExtra("department", department);
        it.putExtra("position", position);
        activity.startActivity(it);
    }

    /**
     * Started for REQUEST_CHAT_DETAIL with the Session under key session. goSystemMessageActivity
     * uses the same key but starts its screen without a result.
     */
    public void goChatDetailActivity(Activity activity, Session session) {
        Intent it = new Intent(activity, ChatDetailActivity.class);
        it.putExtra("session", session);
        activity.startActivityForResult(it, REQUEST_CHAT_DETAIL);
    }

    /**
     * The id of the person to add is passed under key id. The screen does not report a result
     * back.
     */
    public void goAddFriendsPostscriptActivity(Activity activity, String id) {
        Intent it = new Intent(activity, AddFriendsPostscriptActivity.class);
        it.putExtra("id", id);
        activity.startActivity(it);
    }

    public void goSystemMessageActivity(Activity activity, Session session) {
        Intent it = new Intent(activity, SystemMessageActivity.class);
        it.putExtra("session", session);
        activity.startActivity(it);
    }

    /**
     * Preselected contacts and the title are sent, and the result returns as
     * REQUEST_SELECT_CONTACT. This overload leaves out the type extra, so the receiver sees
     * whatever default it reads for type.
     */
    public void goContactSelectActivity(Activity activity,
                                        ArrayList<Contact> selects, String title) {
        Intent it = new Intent(activity, ContactSelectActivity.class);
        it.putExtra("selects", selects);
        it.putExtra("title", title);
        activity.startActivityForResult(it, REQUEST_SELECT_CONTACT);
    }

    /**
     * Identical to the three-argument form except that type is also sent. Both forms return the
     * same request code.
     */
    public void goContactSelectActivity(Activity activity,
                                        ArrayList<Contact> selects, String title, int type) {
        Intent it = new Intent(activity, ContactSelectActivity.class);
        it.putExtra("selects", selects);
        it.putExtra("title", title);
        it.putExtra("type", type);
        activity.startActivityForResult(it, REQUEST_SELECT_CONTACT);
    }

    /**
     * Opens the same ContactSelectActivity as goContactSelectActivity but with
     * REQUEST_SELECT_CONTACT_SHARE. A caller can therefore handle a share selection separately
     * from an ordinary pick in onActivityResult.
     */
    public void goContactSelectShareActivity(Activity activity,
                                             ArrayList<Contact> selects, String title) {
        Intent it = new Intent(activity, ContactSelectActivity.class);
        it.putExtra("selects", selects);
        it.putExtra("title", title);
        activity.startActivityForResult(it, REQUEST_SELECT_CONTACT_SHARE);
    }

    public void goMainActivity(Activity activity) {
        Intent it = new Intent(activity, MainActivity.class);
        // setFlags replaces all existing flags with FLAG_ACTIVITY_CLEAR_TOP. If a MainActivity is
        // already in the task, every activity above it is finished and the existing one comes
        // forward, instead of a second MainActivity being stacked on top.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(it);
    }

    /**
     * The friend request MsgItem is passed under key data, and the result returns as
     * REQUEST_ADD_FRIEND.
     */
    public void goFriendRequsetActivity(Activity activity, MsgItem data) {
        Intent it = new Intent(activity, FriendRequsetActivity.class);
        it.putExtra("data", data);
        activity.startActivityForResult(it, REQUEST_ADD_FRIEND);
    }

    public void goFileSelect(Activity activity) {
        // An implicit GET_CONTENT request for any MIME type. CATEGORY_OPENABLE limits the choices
        // to sources whose content can be opened as a stream. The chooser shows a picker list each
        // time rather than using a remembered default app.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            activity.startActivityForResult(
                    Intent.createChooser(intent, activity.getString(R.string.select_file)),
                    REQUEST_FILE);
        } catch (ActivityNotFoundException ex) {
            // no file picker available
        }
    }

    /**
     * Unlike goFileSelect, this has no chooser and no catch. If no app handles video GET_CONTENT,
     * ActivityNotFoundException propagates to the caller.
     */
    public void goVideoSelect(Activity activity) {
        Intent get = new Intent(Intent.ACTION_GET_CONTENT);
        get.setType("video/*");
        activity.startActivityForResult(get, REQUEST_VIDEO);

    }

    public void goImageSelect(Activity activity) {
        // ACTION_PICK on the external images collection returns the chosen image's content URI as
        // the result data under REQUEST_IMAGE.
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, REQUEST_IMAGE);
    }

    /**
     * The camera app writes the full-size photo to uri. The caller must create that uri beforehand
     * and keep it, because with EXTRA_OUTPUT set the result intent may carry no data. On
     * REQUEST_CAMERA the caller reads the photo from the uri it kept.
     */
    public void goCamera(Activity activity, Uri uri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        activity.startActivityForResult(intent, REQUEST_CAMERA);

    }

    /**
     * Name, local path and remote url are all sent, and any of them may be null. The preview
     * screen decides which one to use.
     */
    public void goImagePreviewActivity(Activity activity, String name,
                                       String path, String url) {
        Intent it = new Intent(activity, ImagePreviewActivity.class);
        it.putExtra("name", name);
        it.putExtra("url", url);
        it.putExtra("path", path);
        activity.startActivity(it);
    }

    /**
     * Uses putStringArrayListExtra, so the selection screen reads the list with
     * getStringArrayListExtra. The chosen paths come back under REQUEST_IMAGE_MULSELECT.
     */
    public void goImageMulSelectActivity(Activity activity,
                                         ArrayList<String> selects) {
        Intent it = new Intent(activity, ImageMulSelectActivity.class);
        it.putStringArrayListExtra("selects", selects);
        activity.startActivityForResult(it, REQUEST_IMAGE_MULSELECT);
    }

    public void goMoreActivity(Activity activity) {
        Intent it = new Intent(activity, MoreActivity.class);
        activity.startActivity(it);
    }

    public void goFileDetailActivity(Activity activity, MsgItem data) {
        Intent it = new Intent(activity, FileDetailActivity.class);
        // The value 0 tells the file detail screen that data holds a MsgItem. The Attachment
        // overload below sends 1 under the same two keys, so the receiver must branch on type
        // before reading data as either class.
        it.putExtra("type", 0);
        it.putExtra("data", data);
        activity.startActivityForResult(it, REQUEST_FILE_DETAIL);
    }

    public void goFileDetailActivity(Activity activity, Attachment data) {
        Intent it = new Intent(activity, FileDetailActivity.class);
        // The value 1 marks data as an Attachment, in contrast to 0 for a MsgItem.
        it.putExtra("type", 1);
        it.putExtra("data", data);
        activity.startActivityForResult(it, REQUEST_FILE_DETAIL);
    }

    /**
     * The Session is sent under key session, and the edited group comes back as
     * REQUEST_MODIFY_GROUP_INFO.
     */
    public void goModifyGroupInfoActivityActivity(Activity activity,
                                                  Session session) {
        Intent it = new Intent(activity, ModifyGroupInfoActivity.class);
        it.putExtra("session", session);
        activity.startActivityForResult(it, REQUEST_MODIFY_GROUP_INFO);
    }

    /**
     * Shares REQUEST_USER_INFO with goModifyUserInfoActivity, so a caller that starts both sees
     * the same code from each.
     */
    public void goUserInfoActivity(Activity activity) {
        Intent it = new Intent(activity, UserInfoActivity.class);
        activity.startActivityForResult(it, REQUEST_USER_INFO);
    }

    public void goAddMenuActivity(Activity activity) {
        Intent it = new Intent(activity, AddMenuActivity.class);
        activity.startActivityForResult(it, REQUEST_MENU);
        // overridePendingTransition must be called right after startActivity to replace the
        // default transition with these two animations. goListMenuActivity and
        // goDoctorSearchActivity4 use the same pair.
        activity.overridePendingTransition(R.anim.anim_loading_menu_activity_in,
                R.anim.anim_loading_menu_activity_out);
    }

    public void goUserDetailActivity(Activity activity, Contact contact) {
        Intent it = new Intent(activity, UserDetailActivity.class);
        it.putExtra("contact", contact);
        activity.startActivity(it);
    }

    public void goFeedbackActivity(Activity activity) {
        Intent it = new Intent(activity, FeedbackActivity.class);
        activity.startActivity(it);
    }

    /**
     * Sends the same mobile and verifyCode keys as the registration launcher and returns
     * REQUEST_MODIFY_MOBILE.
     */
    public void goModifyMobileActivity(Activity activity, String mobile,
                                       String verifyCode) {
        Intent it = new Intent(activity, ModifyMobileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("verifyCode", verifyCode);
        bundle.putString("mobile", mobile);
        it.putExtras(bundle);
        activity.startActivityForResult(it, REQUEST_MODIFY_MOBILE);
    }

    public void goModifyPasswordActivity(Activity activity) {
        Intent it = new Intent(activity, ModifyPasswordActivity.class);
        activity.startActivity(it);
    }

    /**
     * The order id is a String under key id, and the result returns as REQUEST_ORDER_DETAIL.
     */
    public void goOrderDetailActivity(Activity activity, String id) {
        Intent it = new Intent(activity, OrderDetailActivity.class);
        it.putExtra("id", id);
        activity.startActivityForResult(it, REQUEST_ORDER_DETAIL);
    }

    /**
     * The int type is forwarded unchanged. BrListActivity is started without a result.
     */
    public void goBrListActivity(Activity activity, int type) {
        Intent it = new Intent(activity, BrListActivity.class);
        it.putExtra("type", type);
        activity.startActivity(it);
    }

    public void goBrStatisticsActivity(Activity activity) {
        Intent it = new Intent(activity, BrStatisticsActivity.class);
        activity.startActivity(it);
    }

    public void goHabitsActivity(Activity activity, String id) {
        Intent it = new Intent(activity, HabitsActivity.class);
        it.putExtra("id", id);
        activity.startActivity(it);
    }

    /**
     * The MenuItem list is passed under key list. This launcher and goAddMenuActivity both return
     * REQUEST_MENU, so a caller using both cannot tell them apart by request code.
     */
    public void goListMenuActivity(Activity activity, ArrayList<MenuItem> list) {
        Intent it = new Intent(activity, ListMenuActivity.class);
        it.putExtra("list", list);
        activity.startActivityForResult(it, REQUEST_MENU);
        activity.overridePendingTransition(R.anim.anim_loading_menu_activity_in,
                R.anim.anim_loading_menu_activity_out);
    }

    /**
     * Only the int type is sent. SessionActivity receives no Session object.
     */
    public void goSessionActivity(Activity activity, int type) {
        Intent it = new Intent(activity, SessionActivity.class);
        it.putExtra("type", type);
        activity.startActivity(it);
    }

    /**
     * Each vital-sign history screen below takes the person's id under key id and is started
     * without a result.
     */
    public void goBodyTemperatureActivity(Activity activity, String id) {
        Intent it = new Intent(activity, BodyTemperatureActivity.class);
        it.putExtra("id", id);
        activity.startActivity(it);
    }

    /**
     * Each vital-sign add launcher writes its target under key id and returns REQUEST_ADD_RECORD.
     * That is the same code used by the record, performance, family history and timed reminder add
     * screens.
     */
    public void goAddBodyTemperatureActivity(Activity activity, String targetId) {
        Intent it = new Intent(activity, AddBodyTemperatureActivity.class);
        it.putExtra("id", targetId);
        activity.startActivityForResult(it, REQUEST_ADD_RECORD);
    }

    public void goAddBloodPressureActivity(Activity activity, String targetId) {
        Intent it = new Intent(activity, AddBloodPressureActivity.class);
        it.putExtra("id", targetId);
        activity.startActivityForResult(it, REQUEST_ADD_RECORD);
    }

    public void goAddHeartRateActivity(Activity activity, String targetId) {
        Intent it = new Intent(activity, AddHeartRateActivity.class);
        it.putExtra("id", targetId);
        activity.startActivityForResult(it, REQUEST_ADD_RECORD);
    }

    public void goHealthConsultationActivity(Activity activity) {
        Intent it = new Intent(activity, HealthConsultationActivity.class);
        activity.startActivity(it);
    }

    public void goSelfCheckCalenderActivity(Activity activity, String id) {
        Intent it = new Intent(activity, SelfCheckCalenderActivity.class);
        it.putExtra("id", id);
        activity.startActivity(it);
    }

    /**
     * The Session is wrapped in a Bundle. The result comes back as REQUEST_USEDRUGS, the only
     * launcher that returns this code.
     */
    public void goRecommendationsActivity(Activity activity, Session session) {
        Intent it = new Intent(activity, RecommendationsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("session", session);
        it.putExtras(bundle);
        activity.startActivityForResult(it, REQUEST_USEDRUGS);
    }

    public void goUseDrugsDetailActivity(Activity activity, String id) {
        Intent it = new Intent(activity, UseDrugsDetails.class);
        it.putExtra("id", id);
        activity.startActivity(it);
    }

    public void goMessageReminderActivity(Activity activity) {
        Intent it = new Intent(activity, MessageReminderActivity.class);
        activity.startActivity(it);
    }

    public void goAboutActivity(Activity activity) {
        Intent it = new Intent(activity, AboutActivity.class);
        activity.startActivity(it);
    }

    /**
     * The MsgItem is passed under key data and the screen returns REQUEST_DETAIL, the same code as
     * the two record detail screens.
     */
    public void goInviteDoctorActivity(Activity activity, MsgItem data) {
        Intent it = new Intent(activity, InviteDoctorActivity.class);
        it.putExtra("data", data);
        activity.startActivityForResult(it, REQUEST_DETAIL);
    }

    public void goInviteFriendsActivity(Activity activity) {
        Intent it = new Intent(activity, InviteFriendsActivity.class);
        activity.startActivity(it);
    }

    public void goBloodGlucoseActivity(Activity activity, String id) {
        Intent it = new Intent(activity, BloodGlucoseActivity.class);
        it.putExtra("id", id);
        activity.startActivity(it);
    }

    public void goAddBloodOxygenActivity(Activity activity, String targetId) {
        Intent it = new Intent(activity, AddBloodOxygenActivity.class);
        it.putExtra("id", targetId);
        activity.startActivityForResult(it, REQUEST_ADD_RECORD);
    }

    public void goBloodOxygenActivity(Activity activity, String id) {
        Intent it = new Intent(activity, BloodOxygenActivity.class);
        it.putExtra("id", id);
        activity.startActivity(it);
    }

    public void goAddBloodGlucoseActivity(Activity activity, String targetId) {
        Intent it = new Intent(activity, AddBloodGlucoseActivity.class);
        it.putExtra("id", targetId);
        activity.startActivityForResult(it, REQUEST_ADD_RECORD);
    }

    public void goBloodPressureActivity(Activity activity, String id) {
        Intent it = new Intent(activity, BloodPressureActivity.class);
        it.putExtra("id", id);
        activity.startActivity(it);
    }

    public void goHeartRateActivity(Activity activity, String id) {
        Intent it = new Intent(activity, HeartRateActivity.class);
        it.putExtra("id", id);
        activity.startActivity(it);
    }

    public void goMyGroupActivity(Activity activity) {
        Intent it = new Intent(activity, MyGroupActivity.class);
        activity.startActivity(it);
    }

    /**
     * The int type is forwarded unchanged, and the screen reports nothing back.
     */
    public void goAddAndInviteFriendsActivity(Activity activity, int type) {
        Intent it = new Intent(activity, AddAndInviteFriendsActivity.class);
        it.putExtra("type", type);
        activity.startActivity(it);
    }

    /**
     * DirectInvitationActivity and ContactInvActivity each receive only a title string.
     */
    public void goDirectInvitationActivity(Activity activity, String title) {
        Intent it = new Intent(activity, DirectInvitationActivity.class);
        it.putExtra("title", title);
        activity.startActivity(it);
    }

    public void goContactInvActivity(Activity activity, String title) {
        Intent it = new Intent(activity, ContactInvActivity.class);
        it.putExtra("title", title);
        activity.startActivity(it);
    }

    public void goOrderListActivity(Activity activity, int type) {
        Intent it = new Intent(activity, OrderListActivity.class);
        it.putExtra("type", type);
        activity.startActivity(it);
    }

    public void saveReviewState(int state) {
        // Writes the int under key review in the private preferences file named config, through
        // the stored controller context. commit writes synchronously on the calling thread, and
        // its boolean result is not checked here.
        SharedPreferences shared = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt("review", state);
        editor.commit();
    }

    public void goTextContentActivity(Activity activity, String data) {
        Intent it = new Intent(activity, TextContentActivity.class);
        it.putExtra("data", data);
        activity.startActivity(it);
    }

    /**
     * Opens the same screen with the same contact as goUserDetailActivity, adding isReview set to
     * true. It waits for REQUEST_DO_REVIEW so the caller learns when the review screen closes.
     */
    public void goUserDetailActivityForReview(Activity activity, Contact contact) {
        Intent it = new Intent(activity, UserDetailActivity.class);
        it.putExtra("contact", contact);
        it.putExtra("isReview", true);
        activity.startActivityForResult(it, REQUEST_DO_REVIEW);
    }

    /**
     * Marked deprecated. It sends the image list and position under keys imgs and pos.
     * goImageMulPreviewActivity2 opens a different screen with keys image_urls and image_index.
     * Both return REQUEST_DO_REVIEW, so they share a code with the review launcher.
     */
    @Deprecated
    public void goImageMulPreviewActivity(Activity activity, ArrayList<String> imgs, int pos) {
        Intent it = new Intent(activity, ImageMulPreviewActivity.class);
        it.putExtra("imgs", imgs);
        it.putExtra("pos", pos);
        activity.startActivityForResult(it, REQUEST_DO_REVIEW);
    }

    /**
     * The keys here differ from the deprecated launcher's, so each preview screen must read its
     * own pair.
     */
    public void goImageMulPreviewActivity2(Activity activity, ArrayList<String> imgs, int pos) {
        Intent it = new Intent(activity, ImageMulPreviewActivity2.class);
        it.putExtra("image_urls", imgs);
        it.putExtra("image_index", pos);
        activity.startActivityForResult(it, REQUEST_DO_REVIEW);
    }

    public void goBodyWeightActivity(Activity activity, String id) {
        Intent it = new Intent(activity, BodyWeightActivity.class);
        it.putExtra("id", id);
        activity.startActivity(it);
    }

    public void goAddBodyWeightActivity(Activity activity, String targetId) {
        Intent it = new Intent(activity, AddBodyWeightActivity.class);
        it.putExtra("id", targetId);
        activity.startActivityForResult(it, REQUEST_ADD_RECORD);
    }

    public void goConsultationActivity(Activity activity) {
        Intent it = new Intent(activity, ConsultationActivity.class);
        activity.startActivity(it);
    }

    /**
     * The consultation id and user id go into a Bundle under fc_id and fc_userId. The result
     * returns as REQUEST_CHANGE_FRAGMENT.
     */
    public void goNewConsultationChatActivity(Activity activity, String fc_id, String fc_userId) {
        Intent it = new Intent(activity, NewConsultationChatActivity.class);
        Bundle b = new Bundle();
        b.putString("fc_id", fc_id);
        b.putString("fc_userId", fc_userId);
        it.putExtras(b);
        activity.startActivityForResult(it, REQUEST_CHANGE_FRAGMENT);
    }

    /**
     * Uses the same two keys as the new consultation launcher plus a state string. This screen is
     * started without a result.
     */
    public void goReplyConsultationChatActivity(Activity activity, String fc_id, String fc_userId, String state) {
        Intent it = new Intent(activity, ReplyConsultationChatActivity.class);
        Bundle b = new Bundle();
        b.putString("fc_id", fc_id);
        b.putString("fc_userId", fc_userId);
        b.putString("state", state);
        it.putExtras(b);
        activity.startActivity(it);
    }

    /**
     * Only fc_id is sent, in a Bundle, with no result expected.
     */
    public void goWatchCommentsActivity(Activity activity, String fc_id) {
        Intent it = new Intent(activity, WatchCommentsActivity.class);
        Bundle b = new Bundle();
        b.putString("fc_id", fc_id);
        it.putExtras(b);
        activity.startActivity(it);
    }

    public void goLoginActivity(Activity activity, String account, String password) {
        Intent it = new Intent(activity, LoginActivity.class);
        // auto is always true here, and it travels together with the account and password, which
        // are carried as plain String extras in the intent.
        it.putExtra("auto", true);
        it.putExtra("account", account);
        it.putExtra("password", password);
        activity.startActivity(it);
    }

    /**
     * Family history uses key id and shares REQUEST_ADD_RECORD with the add screens.
     */
    public void goFamilyHistoryActivity(Activity activity, String targetId) {
        Intent it = new Intent(activity, FamilyHistoryActivity.class);
        it.putExtra("id", targetId);
        activity.startActivityForResult(it, REQUEST_ADD_RECORD);
    }

    public void goUserCommentActivity(Activity activity, String targetId) {
        Intent it = new Intent(activity, UserCommentActivity.class);
        it.putExtra("id", targetId);
        activity.startActivity(it);
    }

    public void goModifyUserInfoActivity(Activity activity) {
        Intent it = new Intent(activity, ModifyUserInfoActivity.class);
        activity.startActivityForResult(it, REQUEST_USER_INFO);
    }

    public void goAgreementActivity(Activity activity) {
        Intent it = new Intent(activity, AgreementActivity.class);
        activity.startActivity(it);
    }

    /**
     * The modify boolean is forwarded unchanged, and the screen returns REQUEST_MODIFY.
     */
    public void goBankInfoActivity(Activity activity, boolean modify) {
        Intent it = new Intent(activity, BankInfoActivity.class);
        it.putExtra("modify", modify);
        activity.startActivityForResult(it, REQUEST_MODIFY);
    }

    public void goNewsDetailsActivity(Activity activity, String id, String title, String url) {
        try {
            // TextUtils.isEmpty is true for both null and the empty string, so either opens
            // NewsDetailsActivity by id alone. Any other url goes to NewsPageActivity.jump
            // together with the title.
            if (TextUtils.isEmpty(url)) {
                Intent it = new Intent(activity, NewsDetailsActivity.class);
                it.putExtra("id", id);
                activity.startActivity(it);
            } else {
                NewsPageActivity.jump(activity, title, url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void goHealthStoreActivity(Activity activity) {
        Intent it = new Intent(activity, HealthStoreActivity.class);
        activity.startActivity(it);
    }

    public void goHealthStoreActivity2(Activity activity) {
        Intent it = new Intent(activity, HealthStoreActivity2.class);
        activity.startActivity(it);
    }

    /**
     * The int type is forwarded unchanged, and the screen reports nothing back.
     */
    public void goFindFriendsActivity(Activity activity, int type) {
        Intent it = new Intent(activity, FindFriendsActivity.class);
        it.putExtra("type", type);
        activity.startActivity(it);
    }

    public void goQRCodeCardActivity(Activity activity) {
        Intent it = new Intent(activity, QRCodeCardActivity.class);
        activity.startActivity(it);
    }

    public void goQRCaptureActivity(Activity activity) {
        Intent it = new Intent(activity, QRCaptureActivity.class);
        activity.startActivity(it);
    }

    /**
     * Only the workplace string is sent to the unit contact list.
     */
    public void goUnitContactActivity(Activity activity, String workplace) {
        Intent it = new Intent(activity, UnitContactActivity.class);
        it.putExtra("workplace", workplace);
        activity.startActivity(it);
    }

    /**
     * Sends the same selects, title and type keys as goContactSelectActivity plus workplace, but
     * to UnitContactSelectActivity. It returns the same REQUEST_SELECT_CONTACT code.
     */
    public void goUnintContactSelectActivity(Activity activity,
                                             ArrayList<Contact> selects, String title, int type,
                                             String workplace) {
        Intent it = new Intent(activity, UnitContactSelectActivity.class);
        it.putExtra("selects", selects);
        it.putExtra("title", title);
        it.putExtra("type", type);
        it.putExtra("workplace", workplace);
        activity.startActivityForResult(it, REQUEST_SELECT_CONTACT);
    }

    /**
     * The Session is wrapped in a Bundle for the reminder list, which is started without a result.
     */
    public void goTimedReminderActivity(Activity activity, Session session) {
        Intent it = new Intent(activity, TimedReminderActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("session", session);
        it.putExtras(bundle);
        activity.startActivity(it);
    }

    /**
     * Passes the same Session key and returns REQUEST_ADD_RECORD, like the other add screens.
     */
    public void goAddTimedReminderActivity(Activity activity, Session session) {
        Intent it = new Intent(activity, AddTimedReminderActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("session", session);
        it.putExtras(bundle);
        activity.startActivityForResult(it, REQUEST_ADD_RECORD);
    }

    /**
     * The reminder id is a String under key id, and no result is requested.
     */
    public void goTimedReminderDetailActivity(Activity activity, String id) {
        Intent it = new Intent(activity, TimedReminderDetailActivity.class);
        it.putExtra("id", id);
        activity.startActivity(it);
    }

    /**
     * No extras are sent. The outcome returns as REQUEST_BIND.
     */
    public void goMobileBindActivity(Activity activity) {
        Intent it = new Intent(activity, MobileBindActivity.class);
        activity.startActivityForResult(it, REQUEST_BIND);
    }

    /**
     * The report, the id and the isSelf flag are packed into one Bundle. The report goes through
     * putSerializable, so MedicalReport must be Serializable for this line to compile.
     */
    public void goMedicalExaminationReportActivity2(Activity activity, MedicalReport report, String id, boolean isSelf) {
        Intent it = new Intent(activity, MedicalExaminationReportActivity2.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("report", report);
        bundle.putString("id", id);
        bundle.putBoolean("isSelf", isSelf);
        it.putExtras(bundle);
        activity.startActivity(it);
    }

    public void goDoctorSearchActivity4(Activity activity) {
        Intent it = new Intent(activity, DoctorSearchActivity4.class);
        activity.startActivity(it);
        // Applies the same menu animation pair as goAddMenuActivity, immediately after
        // startActivity.
        activity.overridePendingTransition(R.anim.anim_loading_menu_activity_in,
                R.anim.anim_loading_menu_activity_out);
    }

    /**
     * The hospital id and name go under keys hi_id and hos_name, with no result requested.
     */
    public void goDoctorSearchActivity6(Activity activity, String hi_id, String hos_name) {
        Intent it = new Intent(activity, DoctorSearchActivity6.class);
        Bundle bundle = new Bundle();
        bundle.putString("hi_id", hi_id);
        bundle.putString("hos_name", hos_name);
        it.putExtras(bundle);
        activity.startActivity(it);
    }

    /**
     * All five strings go into one Bundle under their parameter names. The screen is started
     * without a result, so the caller is not told when the consultation is created.
     */
    public void goAddGroupConsultationActivity(Activity activity, String fq_name, String fq_user_id, String br_name, String br_user_id, String group_id) {
        Intent it = new Intent(activity, AddGroupConsultationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("fq_name", fq_name);
        bundle.putString("fq_user_id", fq_user_id);
        bundle.putString("br_name", br_name);
        bundle.putString("br_user_id", br_user_id);
        bundle.putString("group_id", group_id);
        it.putExtras(bundle);
        activity.startActivity(it);
    }
}
