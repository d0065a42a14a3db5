// Stand-in for Firebase Cloud Messaging's RemoteMessage: a message with an optional notification.
package com.google.firebase.messaging;

public class RemoteMessage {
    private final Notification notification;

    // For tests: a message whose notification has this title and body; title and body null for none.
    public RemoteMessage(String title, String body) {
        notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * Only title and body; Firebase's Notification also has icon, image URL, channel id.
     */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
