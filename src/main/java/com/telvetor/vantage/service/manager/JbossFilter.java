package com.telvetor.vantage.service.manager;

import javax.management.Notification;
import javax.management.NotificationFilter;

/**
 * Passes only the server-started notification type; every other type is filtered out before a
 * listener sees it.
 */
public class JbossFilter implements NotificationFilter{
    public boolean isNotificationEnabled(Notification notification){
        // Only send notifications relative to Jboss being started
        return notification.getType().equals("org.jboss.system.server.started");
    }
}
