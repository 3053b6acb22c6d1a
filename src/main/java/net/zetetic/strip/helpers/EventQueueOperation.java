/*
 * Wraps one event and its reporting service in a Runnable, so that queueing can happen wherever a
 * Runnable is accepted. The run method passes the event given at construction to queueEvent.
 */
package net.zetetic.strip.helpers;

import net.zetetic.strip.models.EventData;
import net.zetetic.strip.services.StatisticsReportingService;

/**
 * Runnable that queues an event on the StatisticsReportingService
 */
public class EventQueueOperation implements Runnable {
    private final StatisticsReportingService service;
    private final EventData event;

    public EventQueueOperation(StatisticsReportingService service, EventData event) {
        this.service = service;
        this.event = event;
    }

    public void run() {
        service.queueEvent(event);
    }
}
