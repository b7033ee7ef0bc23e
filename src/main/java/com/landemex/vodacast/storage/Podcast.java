/*
 * Room row caching one podcast as its raw JSON text, keyed by the JSON's "id" entry read through
 * General.GetText and stamped with the time the object was built. Both constructors go through
 * set, and getPodcastJSON parses the stored text into a new JSONObject on each call.
 */
package com.landemex.vodacast.storage;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.miravo.clip.utility.General;

import java.util.Calendar;

import org.json.JSONObject;

@Entity(
        tableName = "podcasts"
)
public class Podcast {

    @NonNull
    @ColumnInfo(name = "podcast_id")
    @PrimaryKey
    public String podcastId;

    @ColumnInfo(name = "podcast_updated")
    public long podcastUpdated;

    @ColumnInfo(name = "podcast_json")
    public String podcastJSONString;

    public Podcast(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            set(json);
        }
        catch(Exception e){
        }
    }

    public Podcast(JSONObject obj){
        set(obj);
    }

    private void set(JSONObject obj){
        podcastId = General.GetText(obj, "id");
        // Wall-clock milliseconds at construction, not a time taken from the JSON.
        podcastUpdated = Calendar.getInstance().getTimeInMillis();
        podcastJSONString = obj.toString();
    }

    public String getPodcastJSONString(){
        return podcastJSONString;
    }

    public JSONObject getPodcastJSON(){
        try {
            return new JSONObject(podcastJSONString);
        }
        catch(Exception e){
        }

        return null;
    }

}
