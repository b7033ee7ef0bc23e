/*
 * Keeps a JSON catalogue of preloadable audio ids in the shared preference "preloads" and turns it
 * into playable audio for an ISecureAudioCallback listener. preload asks AudioUtil for the full
 * catalogue, and onAllAudioIdsResult stores it. getNext picks a random matching station and a
 * random audio id from that catalogue, then asks AudioUtil for the audio. onAudioResult adds the
 * track length and start and end times before handing the result to the listener. Failed audio ids
 * are pruned from the stored catalogue through audioChanged. initialize should run first so the
 * key and listener are set.
 */
package com.miravo.clip.audio;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Network;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.IAudioIdsModelCallback;
import com.miravo.clip.utility.remote.model.adapter.IAudioModelCallback;
import com.miravo.clip.utility.remote.unsolicited.topics.TopicUpdate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecureAudio implements IAudioModelCallback, IAudioIdsModelCallback
{
	private ISecureAudioCallback mSecureAudioCallback;
	private String mKey;
	/**
	 * True while a catalogue fetch is in flight; getNext then returns false without starting
	 * another fetch.
	 */
	private boolean mPreloading;
	
	/**
	 * Callers fill the genre slot with either a track genre or, from getNext, a station id.
	 */
	private TopicUpdate createTopicUpdate(String trackGenre, String audioId)
	{
		return new TopicUpdate("Clipstream", "confirmation", "PRELOAD", true, null, null, null, null, false, "genre", trackGenre, audioId, 
				null, false, null);
	}
	
	public void initialize(String key, ISecureAudioCallback secureAudioCallback)
	{
		mKey = key;
        mSecureAudioCallback = secureAudioCallback;
	}
    
	public void preload(String key)
	{
		preload(key, false);
	}
	
	/**
	 * With override set, the stored catalogue is wiped before refetching, so a failed selection
	 * never reuses the same stale data.
	 */
	private void preload(String key, boolean override)
	{
		mPreloading = true;
		
		if (override)
			Preferences.SetSharedPreference("preloads", null);
		
		mKey = key;
		
		AudioUtil.GetAllAudioPreloads(mKey, this);
	}
	
	/**
	 * Returns an empty array when the preference is absent, has no "formats" key, or fails to
	 * parse.
	 */
	public static JSONArray GetAllFormats()
	{
		JSONArray formats;
		
		try
		{
			String preloadsStr = Preferences.GetSharedPreference("preloads", null);
			
			if (preloadsStr != null)
			{
				JSONObject preloads = new JSONObject(preloadsStr);
				
				if (preloads.has("formats"))
					formats = preloads.getJSONArray("formats");
				else
					formats = new JSONArray();
			}
			else
				formats = new JSONArray();
		}
		catch (Exception e)
		{
			formats = new JSONArray();
		}
		
		return formats;
	}
	
	/**
	 * Removes only the first match of the id in each entry's list, for example
	 * {"stations":[{"id":"a","audio_ids":["x","y"]}]} with id x becomes ["y"]. Any other catalogue
	 * shape throws, is swallowed, and the preference keeps its old value.
	 */
	public void audioChanged(JSONObject audio)
	{
		JSONArray entries;
		JSONArray audioIds;
		
		try
		{
			if (audio.has("audio_id"))
			{
				String audioId = General.GetText(audio, "audio_id");
				String preloadsStr = Preferences.GetSharedPreference("preloads", null);
				
				if (preloadsStr != null)
				{
					JSONObject preloads = new JSONObject(preloadsStr);
					
					// Remove the audio id from every category in the stored preloads
					for (Iterator<String> categoryitr = preloads.keys(); categoryitr.hasNext();)
					{
						String category = categoryitr.next();
						
						entries = preloads.getJSONArray(category);
						
						for (int i = 0; i < entries.length(); i++)
						{
							JSONObject entry = entries.getJSONObject(i);
							audioIds = entry.getJSONArray("audio_ids");
							
							for (int j = 0; j < audioIds.length(); j++)
							{
								if (audioIds.getString(j).equals(audioId))
								{
									audioIds.remove(j);
									break;
								}
							}
						}
					}
					
					Preferences.SetSharedPreference("preloads", preloads.toString());
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	public boolean hasNext(String[] stationIds)
	{
		return getNext(true, stationIds);
	}
	
	public boolean getNext(String[] stationIds)
	{
		return getNext(false, stationIds);
	}
	
	private boolean getNext(boolean checkOnly, String[] stationIds)
	{
		try
		{
			if (mPreloading)
				return false;
			
			String preloadsStr = Preferences.GetSharedPreference("preloads", null);
			
			if (preloadsStr != null)
			{
				JSONObject preloads = new JSONObject(preloadsStr);
				JSONObject queue = new JSONObject();
				JSONArray category;
				JSONArray audioIds;
				
				// More than one id selects the "formats" category; one or zero ids select
				// "stations", and zero ids leave the queue empty.
				if (stationIds.length > 1)
					category = preloads.getJSONArray("formats");
				else
					category = preloads.getJSONArray("stations");
				
				for (String stationId : stationIds)
				{
					for (int i = 0; i < category.length(); i++)
					{
						JSONObject audio = category.getJSONObject(i);
						// A repeated station id overwrites its earlier queue entry.
						if (audio.get("id").equals(stationId))
							queue.put(stationId, audio.getJSONArray("audio_ids"));
					}
				}
				
				if (queue.length() > 0)
				{
					// Walks the queue keys, counting until the count equals the random index, to
					// pick one station.
					int rndStnId = General.Random(0, queue.length() - 1);
					int cntStnId = 0;
					
					for (Iterator<String> stnidsitr = queue.keys(); stnidsitr.hasNext();)
					{
						String stationId = stnidsitr.next();
						if (rndStnId == cntStnId++)
						{
							audioIds = queue.getJSONArray(stationId);
							
							// If the chosen station has no ids left, the other stations are not
							// tried and control falls through to a refetch.
							if (audioIds.length() > 0)
							{
								if (!checkOnly)
								{
									TopicUpdate pubAudio = createTopicUpdate(stationId, audioIds.getString(General.Random(0, 
											audioIds.length() - 1)));
									AudioUtil.GetAudio(pubAudio, SecureAudio.this);
								}
								
								return true;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		// Reached when there is no catalogue, no match, an empty chosen list, or any exception, so
		// hasNext can also trigger a refetch.
		preload(mKey, true);
		
		return false;
	}
	
	@Override
	public void onAudioResult(String audioResult)
	{
		try
		{
			if (mSecureAudioCallback != null)
			{
				if (TextUtils.isEmpty(audioResult))
					mSecureAudioCallback.onSecureAudioNext(null);
				else
				{
					JSONObject audioJSON = new JSONObject(audioResult);
					MediaMetadataRetriever mediaMetaData = new MediaMetadataRetriever();
					try
					{
						// Duration metadata is in milliseconds and is stored in seconds, for
						// example 215000 becomes 215.
						mediaMetaData.setDataSource(audioJSON.getJSONObject("feed").getString("stream_url"), new HashMap<String, String>());
						audioJSON.put("track_length", TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(
								mediaMetaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))));
					}
					finally
					{
						mediaMetaData.release();
					}
					TopicUpdate pubAudio = createTopicUpdate(General.GetText(audioJSON, "track_genre"), General.GetText(audioJSON, "audio_id"));
					pubAudio.mAudio = audioJSON;
					pubAudio.mStartTime = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
					// End time is start seconds plus track length, for example 1000 + 215 = 1215.
					pubAudio.mEndTime = String.valueOf(Long.parseLong(pubAudio.mStartTime) + Integer.parseInt(General.GetText(
							pubAudio.mAudio, "track_length")));
					
					mSecureAudioCallback.onSecureAudioNext(pubAudio);
				}
			}
		}
		catch (Exception e)
		{
			// A result that cannot be played still moves the listener on to the next audio.
			if (mSecureAudioCallback != null)
				mSecureAudioCallback.onSecureAudioNext(null);
		}
	}
	
	@Override
	public void onAudioException(Exception ex, String audioId)
	{
		// Ids are pruned only when the network is up, so offline failures keep the catalogue
		// intact.
		if (Network.IsNetworkAvailable())
		{
			try
			{
				audioChanged(new JSONObject().put("audio_id", audioId));
			}
			catch (Exception e)
			{
			}
		}
		
		if (mSecureAudioCallback != null)
			mSecureAudioCallback.onSecureAudioNext(null);
	}
	
	@Override
	public void onAllAudioIdsResult(String result)
	{
		// Cleared even for a null result, which leaves the old catalogue in place and sends no
		// callback.
		mPreloading = false;
		
		if (result != null)
		{
			try
			{
				// Parsing before storing keeps malformed results out of the preference.
				Preferences.SetSharedPreference("preloads", new JSONObject(result).toString());
				if (mSecureAudioCallback != null)
					mSecureAudioCallback.onSecureAudioHasContent();
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public void onStationsAudioIdsResult(String getStationAudioIdsResult)
	{
	}

	@Override
	public void onFormatsAudioIdsResult(String result)
	{
	}

	@Override
	public void onAllAudioIdsException(Exception ex)
	{
		// The stored catalogue is left as it was; only the listener is told.
		if (mSecureAudioCallback != null)
			mSecureAudioCallback.onSecureAudioLostContent();
		
		mPreloading = false;
	}

	@Override
	public void onStationsAudioIdsException(Exception ex)
	{
	}

	@Override
	public void onFormatsAudioIdsException(Exception ex)
	{
	}
}
