/*
 * Static in-memory store for handing strings and lists between components by key. Each value type
 * has its own map. Every getter returns the stored value and removes it, so a value can be taken
 * only once. An absent key yields an empty string or an empty list instead of null. The maps are
 * static, so they last as long as the process and are shared by all callers.
 */
package com.melrobex.postgresqlviewer;

import java.util.ArrayList;
import java.util.HashMap;

public class BigBundle {

    /**
     * The maps are separate, so one key can hold a string and several lists at the same time
     * without collision.
     */
    static HashMap<String,String> map=new HashMap<>();
    static HashMap<String,ArrayList<String>> stringMap=new HashMap<>();
    static HashMap<String,ArrayList<Integer>> intMap=new HashMap<>();
    static HashMap<String,ArrayList<ArrayList<String>>> stringArrayMap=new HashMap<>();
    static void putString(String key,String value){
        try {
            map.put(key,value);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    static String getString(String key){
        try {
            // containsKey is checked rather than testing get for null. A key stored with a null
            // value therefore returns null, while an absent key returns an empty string.
            if(map.containsKey(key)==true){
                String ret=map.get(key);
                // Removing the entry makes retrieval one-shot, so a second call with the same key
                // gets the empty default.
                map.remove(key);
                return ret;
            }else{
                return "";
            }
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }
    static void putStringArrayList(String key,ArrayList<String> value){
        try {
            stringMap.put(key,value);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    static ArrayList<String> getStringArrayList(String key){

        try {
            if(stringMap.containsKey(key)==true){
                ArrayList<String> ret=stringMap.get(key);
                stringMap.remove(key);
                return ret;
            }else{
                return new ArrayList<>();
            }
        }catch (Exception e){
            e.printStackTrace();
            return new ArrayList<>();

        }

    }
    /**
     * The Extra variants use the same stringMap as the plain methods, so a list put by one can be
     * taken by the other.
     */
    static void putStringArrayListExtra(String key,ArrayList<String> value){
        putStringArrayList(key,value);
    }
    static ArrayList<String> getStringArrayListExtra(String key){
        return getStringArrayList(key);
    }
    static void putSerializable(String key,ArrayList<ArrayList<String>> value){
        try {
            stringArrayMap.put(key,value);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    static ArrayList<ArrayList<String>> getSerializable(String key){
        try {
            // Same one-shot read as getString. The stored list reference itself is returned, not a
            // copy.
            if(stringArrayMap.containsKey(key)==true){
                ArrayList<ArrayList<String>> ret=stringArrayMap.get(key);
                stringArrayMap.remove(key);
                return ret;
            }else{
                return new ArrayList<>();
            }
        }catch (Exception e){
            e.printStackTrace();
            return new ArrayList<>();

        }
    }
    static void putIntegerArrayList(String key,ArrayList<Integer> value){
        try {
            intMap.put(key,value);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    static ArrayList<Integer> getIntegerArrayList(String key){

        try {
            // An absent key yields a new empty list, so callers can iterate without a null check.
            if(intMap.containsKey(key)==true){
                ArrayList<Integer> ret=intMap.get(key);
                intMap.remove(key);
                return ret;
            }else{
                return new ArrayList<>();
            }
        }catch (Exception e){
            e.printStackTrace();
            return new ArrayList<>();

        }

    }
}
