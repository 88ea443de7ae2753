/*
 * Keeps bookmarks as a JSON object whose "bookmark" key holds an array, read from and written to a
 * file path. Callers construct an instance with a path and call load, add entries with put or
 * putArray, then call save. getNullInstance gives an empty set without touching disk. A shared
 * instance can be passed around through setInstance and getInstance. load falls back to an empty
 * array when the file is absent or cannot be read or parsed.
 */
package com.melrobex.postgresqlviewer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

public class Bookmark {
    String path;
    JSONObject object;
    static Bookmark bookmark;
    /**
     * Starts at 1 and is incremented after every successful save by any instance.
     */
    public static int scn=1;
    public static void setInstance(Bookmark instance){
        bookmark=instance;
    }
    public static Bookmark getInstance(){
        return bookmark;
    }
    /**
     * The result is a fresh object and is not registered as the shared instance.
     */
    public static Bookmark getNullInstance(){
        Bookmark bookmark=new Bookmark("");
        bookmark.loadNull();
        return bookmark;
    }
    Bookmark(String path){
        this.path=path;
    }
    /**
     * Returns 0 instead of throwing when load was never called or the array is missing.
     */
    int size(){
        try{
            return object.getJSONArray("bookmark").length();
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }
    JSONObject getObject(){
        return this.object;
    }
    JSONArray getArray(){
        try {
            return this.object.getJSONArray("bookmark");
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
    void putArray(JSONArray array){
        try {
            this.object.put("bookmark",array);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    void put(JSONObject object,boolean first){
        try{

            // Prepending rebuilds the array with the new entry followed by the old ones, so [A, B]
            // with C first becomes [C, A, B].
            if(first==true) {
                JSONArray oa = this.object.getJSONArray("bookmark");
                JSONArray na=new JSONArray();
                na.put(object);
                for(int i=0;i<oa.length();i++) {
                    na.put(oa.get(i));
                }
                this.object.put("bookmark",na);
            }else {
                this.object.getJSONArray("bookmark").put(object);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    void loadNull(){
        try{
            object=new JSONObject();
            JSONArray bookmark=new JSONArray();
            object.put("bookmark",bookmark);

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    void load(){
        try{
            File file=new File(path);
            if(file.exists()==true){

                    // new String uses the platform default charset, which matches getBytes in
                    // save.
                    object = new JSONObject(new String(Files.readAllBytes(file.toPath())));

            }else{
                object=new JSONObject();
                JSONArray bookmark=new JSONArray();
                object.put("bookmark",bookmark);
            }
        }catch (Exception | OutOfMemoryError e){
            e.printStackTrace();
            try {
                object=new JSONObject();
                JSONArray bookmark=new JSONArray();
                object.put("bookmark",bookmark);
            }catch (Exception e2){
                e2.printStackTrace();
            }
        }
    }
    void save(){

        try {
            Files.write(Paths.get(path),object.toString().getBytes());
            // Reached only when the write did not throw.
            scn++;
        }catch (Exception | OutOfMemoryError e){
            e.printStackTrace();
        }

    }
}
