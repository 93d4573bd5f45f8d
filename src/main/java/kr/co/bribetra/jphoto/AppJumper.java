/*
 * Starts an intent for a result through an app the user can pick from the activities that resolve
 * it. Matches are ordered by KnownPkgInfos.getPriority, and any match whose package name contains
 * one of the ignored substrings is dropped. A single remaining match is started at once. Several
 * matches open a dialog of labelled icons, and the chosen one is started from its click handler.
 * With none, nothing is started. Either way the intent is pinned to the chosen activity, and an
 * IMAGE_CAPTURE action is first turned into ACTION_MAIN.
 */
package kr.co.bribetra.jphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppJumper {
	
	/**
	 * Row of the chooser: toString returns the label, which ArrayAdapter writes into
	 * android.R.id.text1, while the package and activity class name later pin the intent to that
	 * activity.
	 */
	class ListItem
    {
    	public final String name;
    	public final Drawable icon;
    	public final String packageName;
    	public final String packageClassName;
    	
    	public ListItem(String text, Drawable icon, String packageName, String packageClassName)
    	{
    		this.name = text;
    		this.icon = icon;
    		this.packageName = packageName;
    		this.packageClassName = packageClassName;
    	}
        
    	@Override
        public String toString() {
          return name;
        }
    };	
	   
    /**
     * The result comes back to act's onActivityResult with reqCode. A null ignore array filters
     * nothing. The same intent object is changed in place, so the caller sees the new action and
     * component.
     */
    public void startActivityForResult(final Activity act, final Intent intent, final int reqCode, String[] ignoreContainingPackageNames)
    {
    	try
    	{
	        PackageManager pm = act.getPackageManager();
	
	        List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
	        // Sorts ascending by priority, so a lower value is listed first. Collections.sort is
	        // stable, so packages of equal priority keep the order queryIntentActivities gave.
	        Collections.sort(resInfos, new Comparator<ResolveInfo>() {
				@Override
				public int compare(ResolveInfo lhs, ResolveInfo rhs) {
					/* Priority에 따른 정렬에 사용됨 */
					int p1priority = KnownPkgInfos.getPriority(lhs.activityInfo.packageName);
					int p2priority = KnownPkgInfos.getPriority(rhs.activityInfo.packageName);
					
					// Compares rather than subtracts, so priorities far apart cannot overflow the
					// int result; lhs 3 against rhs 1 returns 1, placing rhs first.
					return (p1priority > p2priority) ? 1 : ((p1priority < p2priority) ? -1 : 0);
				}        	
	        });
	
	        final ArrayList<ListItem> items = new ArrayList<ListItem>();
	        for(ResolveInfo resInfo : resInfos)
	        {
	        	final String pkgName = resInfo.activityInfo.packageName;
	        	boolean ignore = false;
	        	// Substring test, not equality: an ignored name foo drops both com.foo and
	        	// org.foobar. Activities with no package name are skipped as well.
	        	if(pkgName != null && ignoreContainingPackageNames != null)
	        		for(String ignoreName : ignoreContainingPackageNames)
	        			if(pkgName.contains(ignoreName)) ignore = true;
	        	if(pkgName == null || ignore) continue;
	        	
	        	final String packageClassName = resInfo.activityInfo.name;
	          
	            CharSequence label = resInfo.loadLabel(pm);
	            Drawable icon = resInfo.loadIcon(pm);

	            items.add(new ListItem(label.toString(), icon, pkgName, packageClassName));
	        }
	        
	        if(items.size() == 1)
	        {
	        	// An explicit component makes the system start that activity directly instead of
	        	// offering its own chooser.
	        	intent.setClassName(items.get(0).packageName, items.get(0).packageClassName);
	        	
	        	// IMAGE_CAPTURE 액션은 ACTION_MAIN 액션으로 변경
	        	if (intent.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE))	intent.setAction(Intent.ACTION_MAIN);

	        	act.startActivityForResult(intent, reqCode);
	        }
	        else if(items.size() > 1)
	        {	        
	        	ArrayAdapter<ListItem> adapter = new ArrayAdapter<ListItem>(act,
	                    android.R.layout.select_dialog_item, android.R.id.text1, items)
	            {
					@Override
	                public View getView(int position, View convertView, ViewGroup parent) {
	                    View v = super.getView(position, convertView, parent);
	                    TextView tv = (TextView) v.findViewById(android.R.id.text1);
	
	                    DisplayMetrics dm = Utils.getDisplayMetrics();
	                    // 32 dp in pixels, rounded to nearest: at density 2.0 this is 64 + 0.5 =
	                    // 64.5, cut to 64.
	                    final int dpS =
	                        (int) (32 * dm.density + 0.5f);
	                    // setCompoundDrawables draws with the bounds already set on the drawable,
	                    // so every row sets them before attaching the icon.
	                    items.get(position).icon.setBounds(0, 0, dpS, dpS);
	                    tv.setCompoundDrawables(items.get(position).icon, null, null, null);
	                    			                    
	                    // Gap between icon and label: 5 dp at density 3.0 gives 15.5, cut to 15
	                    // pixels.
	                    final int dp5 =
	                            (int) (5 * dm.density + 0.5f);                    
	                    tv.setCompoundDrawablePadding(dp5);
	
	                    return v;
	                }
	            };
	
	            /* adapter를 사용하여 list dialog를 만든다 */
	            AlertDialog.Builder builder = new AlertDialog.Builder(act);
	            builder.setTitle(R.string.title_choose_app);
	            // which is the row position, and the adapter is backed by items, so it indexes the
	            // same list the dialog shows.
	            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	// IMAGE_CAPTURE 액션은 ACTION_MAIN 액션으로 변경
	                	if (intent.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE))	intent.setAction(Intent.ACTION_MAIN);
	                	
	                    intent.setClassName(items.get(which).packageName, items.get(which).packageClassName);
	                    act.startActivityForResult(intent, reqCode);
	                    
	                    dialog.dismiss();
	                }
	            });
	            
	            builder.create().show();
	        }
    	}
    	catch(Exception e)
    	{
    		
    	}
	}

	
}
