/*
 * Logs an info message when it receives a JMX notification of the server-started type; the server
 * passed to its constructor is only stored.
 */
package com.telvetor.vantage.service.manager;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.log4j.Logger;

class JbossListener implements NotificationListener{
    private Logger log = Logger.getLogger(JbossListener.class);
    MBeanServer server = null;
    
    JbossListener(MBeanServer server){
        this.server = server;
    }
    
    public void handleNotification(Notification notification, Object handback){
        // The type is compared exactly, so any other notification is ignored without logging.
        if(notification.getType().equals("org.jboss.system.server.started")){
            log.info("JbossListener find that Jboss is started!");
        }
    }
}
