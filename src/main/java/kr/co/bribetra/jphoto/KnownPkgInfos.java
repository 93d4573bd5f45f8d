/*
 * Maps a fixed list of package names to integer priorities; getPriority returns the listed number,
 * or 9999 for any name not in the list.
 */
package kr.co.bribetra.jphoto;

import java.util.HashMap;

/**
 * 알려진 패키지 정보들...
 */
public class KnownPkgInfos 
{
	public static final int PRIORITY_MESSENGERS = 10;
	public static final int PRIORITY_SNS = 20;
	
    public static class PkgInfo {    	
    	/**
    	 * Matches the 9999 that getPriority returns for unknown names.
    	 */
    	public int priority = 9999;	
    	public String pkgname = null;
    	
    	public PkgInfo(String pkgname, int priority) {
    		this.pkgname = pkgname;
    		this.priority = priority;
    	}
    }
    
    /**
     * KNOWN LIST 
     */    
    public static PkgInfo[] LIST = {
    	new PkgInfo("com.kakao.talk", 1),
    	new PkgInfo("com.kakao.story", 2),
    	new PkgInfo("jp.naver.line.android", 3),
    	new PkgInfo("net.daum.android.air", 4),
    	new PkgInfo("kr.co.tictocplus", 5),
    	new PkgInfo("com.tencent.mm", 6),    	    	
    	new PkgInfo("com.google.android.apps.uploader", 7),    	
    	new PkgInfo("com.android.mms", 8),
    	new PkgInfo("com.instagram.android" , 9),
    	    	
    	//sns
    	new PkgInfo("com.facebook.katana" , 11),
    	new PkgInfo("com.twitter.android" , 12),
    	
    	new PkgInfo("com.google.android.gm", 21),
    	new PkgInfo("com.android.email", 22),
    	new PkgInfo("com.facebook.orca", 23),
    	new PkgInfo("com.nhn.android.band", 24),
    	new PkgInfo("com.google.android.apps.docs", 25),
    	
    };
        
    /**
     * Filled once from LIST by the static block below; if a name were repeated, the later entry
     * would win.
     */
    public static HashMap<String, PkgInfo> PkgName2PkgInfo = new HashMap<String, PkgInfo>(); 
    
    static {    	
    	for(PkgInfo info : LIST) {
    		PkgName2PkgInfo.put(info.pkgname, info);
    	}    	
    }
    
    
    public static int getPriority(String pkgName) {
		PkgInfo pkgInfo = PkgName2PkgInfo.get(pkgName);
		return pkgInfo==null?9999:pkgInfo.priority;
	}    
}
