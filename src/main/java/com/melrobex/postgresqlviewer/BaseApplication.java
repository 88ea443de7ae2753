/*
 * Application entry point that runs once at process start. It first migrates an old stored scale
 * preference, then applies the theme and locale through Common.
 */
package com.melrobex.postgresqlviewer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class BaseApplication  extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        fixScale();
        Common.applyTheme(this);
        Common.applyLocale(this);
    }

    void fixScale(){
        try {
            int nv=0;
            SharedPreferences _sharedPreferences=getSharedPreferences("settings",Context.MODE_PRIVATE);
            if(_sharedPreferences.contains("SCALE")==true){
                // Old SCALE values map onto NSCALE as follows: 0, 1 and 2 stay the same, 3 becomes
                // 4 and 4 becomes 5. Any other value leaves nv at 0.
                int v=_sharedPreferences.getInt("SCALE",0);
                if(v==0)nv=0;
                else if(v==1)nv=1;
                else if(v==2)nv=2;
                else if(v==3)nv=4;
                else if(v==4)nv=5;
                // commit writes synchronously, and removing SCALE makes the containsKey check fail
                // on later launches, so the migration happens once.
                _sharedPreferences.edit().putInt("NSCALE",nv).remove("SCALE").commit();

            }

        }catch (Exception e){
            e.printStackTrace();

        }
    }
}
