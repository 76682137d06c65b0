// Stand-in for a note on the host's bulletin board.
package com.elranex.sdk.runtime;

public class BulletinBoardNote {
    private final String topic;
    private final String body;

    public BulletinBoardNote(String topic, String body) {
        this.topic = topic;
        this.body = body;
    }

    public String getTopic() {
        return topic;
    }

    public String getBody() {
        return body;
    }
}
