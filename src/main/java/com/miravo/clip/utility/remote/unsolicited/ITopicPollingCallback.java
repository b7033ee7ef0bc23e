/*
 * Receives the five kinds of topic event that TopicPolling decodes from clip-api: URLs: preset and
 * updated carry a TopicUpdate, and the three reset kinds carry a TopicReset.
 */
package com.miravo.clip.utility.remote.unsolicited;

import com.miravo.clip.utility.remote.unsolicited.topics.TopicReset;
import com.miravo.clip.utility.remote.unsolicited.topics.TopicUpdate;

public interface ITopicPollingCallback {
    void onTopicPreset(TopicUpdate topicUpdate);
    void onTopicReset(TopicReset topicReset);
    void onTopicSoftReset(TopicReset topicReset);
    void onTopicUnset(TopicReset topicReset);
    void onTopicUpdated(TopicUpdate topicUpdate);
}
