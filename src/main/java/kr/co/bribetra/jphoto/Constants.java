/*
 * Holds app-wide settings and numeric codes read by the rest of the app: app and CMS ids, the
 * store type, the in-app purchase id, service URLs, the main activity class, send codes, and
 * action-bar item and group ids.
 */
package kr.co.bribetra.jphoto;

import kr.co.sysavan.ssiap.PurchaseManager;

/**
 * 각 프로젝트별로 수정해야 하는 환경 변수들
 */
public class Constants {
    /** 테스트 모드 여부 */
    public static boolean isTestMode = false;
    
    /** AppID */
    public static String AppId = "kr.co.bribetra.jphoto";
    
    /** CMS ID */
    public static String CmsId = "jphoto";
    
    /** 스토어 종류 */
    public static PurchaseManager.PublishingStore StoreType = PurchaseManager.PublishingStore.GooglePlayStore;
    
    /** In-App Purchase Id */
	public static String RemoveAdIapId = "jphoto_remove_ad";

    public static final double AppInfoVersion = 1.0;

    /** WebLog URL */
    public static final String WebLogUrl = "http://weblog.example/q.php";
    public static final String MoreAppUrl = "http://cms.example/recommend_app/";

    public static Class<?> MainActivityClass = MainActivity.class;
    
    public static int SEND_TO_VIEWER = 1;
    public static int SEND_TO_OTHER_APP = 2;
    public static int SEND_TO_CAMERA = 3;
    
    public static int ID_ACTION_BAR_EDIT_DELETE = 21;
    public static int ID_ACTION_BAR_EDIT_SHARE = 22;
    
    public static int ID_ACTION_BAR_CAMERA = 1;
    public static int ID_ACTION_BAR_MORE = 2;
    public static int ID_ACTION_BAR_EDIT = 3;
    public static int ID_ACTION_BAR_HELP = 4;
    public static int ID_ACTION_BAR_REMOVEAD = 5;
        
    /**
     * The viewer ids reuse the values 1 and 2 of the camera and more ids above, so an id alone
     * cannot tell these items apart.
     */
    public static int ID_ACTION_BAR_VIEWER_SHARE = 1;
    public static int ID_ACTION_BAR_VIEWER_ROTATION = 2;

    /**
     * Group ids are 200 to 202, clear of every item id above.
     */
    public static int GROUP_ACTION_BAR_EDIT = 202;
    public static int GROUP_ACTION_BAR_NORMAL = 200;
    public static int GROUP_ACTION_BAR_MORE = 201;
    
    /**
     * Base request code for local pushes: DataManager.setLocalPushs adds 0 to 4, giving 999 to
     * 1003.
     */
    public static int LOCAL_PUSH_REQ_ID = 999;
    /**
     * Preference key whose value is the device id saved when a purchase is recorded; DataManager
     * compares it with the current device id to decide purchase state.
     */
    public static String KEY_PURCHASED = "purchased";
    
    
}
