/*
 * Callbacks that deliver the next secure-audio TopicUpdate and report when content is gained or
 * lost.
 */
package com.miravo.clip.audio;

import com.miravo.clip.utility.remote.unsolicited.topics.TopicUpdate;

public interface ISecureAudioCallback
{
    void onSecureAudioNext(TopicUpdate topicUpdate);
    void onSecureAudioHasContent();
    void onSecureAudioLostContent();
}
