/*
 * Tracks which device event types are enabled and delivers them to their listeners on a background
 * thread. enableEvent validates and records each type, then starts the thread if none is alive;
 * producer code calls setCurrentEventAndData to mark an enabled event as occurred and wake the
 * thread through mNotifier. The thread collects and resets the occurred events under mEventLock,
 * then calls each event's listener outside that lock. Disabling the last enabled type stops the
 * thread and joins it. When both locks are taken, mEventLock is held first and mNotifier second.
 */
package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;

class Event_Module extends IO_Module {

    private final static String TAG = "UL->" + Event_Module.class.getSimpleName();

    /**
     * Volatile so a running thread sees replacement or clearing; run compares this field with
     * itself and exits once it no longer matches.
     */
    volatile Event_Thread mEventThread = null;
    /**
     * Set under mNotifier so a thread blocked in waitForEvent is woken and exits instead of
     * waiting again.
     */
    boolean mTerminateThread = false;
    boolean mEventOccured = false;
    EnumSet<DaqEventType> mSupportedEventTypes = EnumSet.noneOf(DaqEventType.class);
    /**
     * One DaqEvent per enabled type, holding its parameter, listener and any pending data and
     * error info.
     */
    EnumMap<DaqEventType, DaqEvent> mEnabledEvents = new EnumMap<> (DaqEventType.class);
    Object mEventLock = new Object();
    /**
     * Scratch list reused by every collection; callers receive a copy, never this list.
     */
    ArrayList<DaqEvent> mCurrentEvents = new ArrayList<DaqEvent>();

    Object mNotifier = new Object();

    Event_Module(DaqDevice daqDev)
    {
        super(daqDev);
    }
    /**
     * Unions into the existing set, so repeated calls accumulate types rather than replacing them.
     */
    void setSupportedEvents(EnumSet<DaqEventType> eventType)
    {
        mSupportedEventTypes.addAll(eventType);
    }
    EnumSet<DaqEventType> getSupportedEvents()
    {
        // Returns a clone so callers cannot change the supported set.
        return mSupportedEventTypes.clone();
    }

    synchronized void enableEvent(EnumSet<DaqEventType> eventType, Object eventParameter, DaqEventListener daqEventListener)
            throws ULException
    {
        // Validation runs before any change, so a rejected call leaves mEnabledEvents and the
        // thread untouched.
        check_EnableEvent_Args(eventType, eventParameter, daqEventListener);
        addEnabledEvents(eventType,eventParameter, daqEventListener);
        // A thread that has already returned cannot be restarted, so a new Event_Thread is created
        // whenever none is alive.
        if((mEventThread == null) || (mEventThread != null && mEventThread.isAlive() == false))
        {
            mTerminateThread = false;
            mEventThread =  new Event_Thread();
            mEventThread.setPriority(Thread.NORM_PRIORITY);
            mEventThread.start();
        }

    }
    /**
     * Types in the set that are not enabled are skipped without error.
     */
    synchronized void disableEvent(EnumSet<DaqEventType> eventType)
            throws ULException
    {
        check_DisableEvent_Args(eventType);



        Iterator<DaqEventType> eventTypeIter =  eventType.iterator();
        while (eventTypeIter.hasNext())
        {
            DaqEventType evType =  eventTypeIter.next();
            synchronized (mEventLock)
            {
                if(mEnabledEvents.containsKey(evType))
                {
                    mEnabledEvents.remove(evType);
                }
            }
        }

        // The thread stops only when no enabled events remain. The join is skipped when a listener
        // calls this from the event thread, because a thread joining itself would wait forever.
        if(mEventThread != null && mEventThread.isAlive() && mEnabledEvents.size() == 0)
        {
            terminateEventThread();
            try
            {
                ULLog.d(TAG, "Waiting for event thread to die");
                if(Thread.currentThread() != mEventThread)
                    mEventThread.join();
                ULLog.d(TAG, "Event thread died");
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
            // Clearing the field also makes a still-running thread see mEventThread != this and
            // return.
            mEventThread = null;
        }
    }

    /**
     * The flag is set and notify is called under the same monitor that waitForEvent checks, so the
     * wakeup cannot fall between its check and its wait.
     */
    void terminateEventThread()
    {
        synchronized (mNotifier)
        {
            mTerminateThread = true;
            mNotifier.notify();
        }
    }

    /**
     * If the type is not enabled, the call is logged and dropped without waking the thread.
     * Repeated calls before collection overwrite the stored data, so the thread delivers only the
     * latest values.
     */
    void setCurrentEventAndData(DaqEventType eventType, Object eventData, ErrorInfo errInfo)
    {
        ULLog.d(TAG, "setCurrentEventAndData<-----");
        synchronized (mEventLock)
        {
            if(mEnabledEvents.containsKey(eventType))
            {
                mEnabledEvents.get(eventType).setEventData(eventData);
                mEnabledEvents.get(eventType).setErrorInfo(errInfo);
                mEnabledEvents.get(eventType).setEvent();
                synchronized (mNotifier)
                {
                    mEventOccured = true;
                    mNotifier.notify();
                }
            }
            else
            {
                ULLog.d(TAG, "Event type: "+ eventType +"is not enabled!!!!!");
            }
        }
        ULLog.d(TAG, "setCurrentEventAndData----->");
    }

    // Scan error and end-of-scan events are moved to the end of the list,
    // error events before end-of-scan events
    ArrayList<DaqEvent> getCurrentEventsAndData()
    {
        ULLog.d(TAG, "getCurrentEventsAndData<-----");
        ArrayList<DaqEvent> currentEvents;
        synchronized (mEventLock)
        {
            mCurrentEvents.clear();
            DaqEvent onAiErrorEvent = null;
            DaqEvent onEndOfAiScanEvent = null;
            DaqEvent onAoErrorEvent = null;
            DaqEvent onEndOfAoScanEvent = null;

            for(Map.Entry<DaqEventType, DaqEvent> entry : mEnabledEvents.entrySet())
            {
                // The clone goes to the listener as a snapshot, while the original is reset below
                // and can be set again by a new occurrence.
                DaqEvent daqEvent = (DaqEvent)entry.getValue().clone();
                if(daqEvent.eventOccured())
                {
                    if(daqEvent.getEventType() == DaqEventType.ON_INPUT_SCAN_ERROR)
                    {
                        onAiErrorEvent = daqEvent;
                    }else
                    if(daqEvent.getEventType() == DaqEventType.ON_OUTPUT_SCAN_ERROR)
                    {
                        onAoErrorEvent = daqEvent;
                    }else
                    if(daqEvent.getEventType() == DaqEventType.ON_END_OF_INPUT_SCAN)
                    {
                        onEndOfAiScanEvent = daqEvent;
                    }else
                    if(daqEvent.getEventType() == DaqEventType.ON_END_OF_OUTPUT_SCAN)
                    {
                        onEndOfAoScanEvent = daqEvent;
                    }
                    else
                    {
                        mCurrentEvents.add(daqEvent);
                    }
                    // Resets the stored entry, not the clone, so the delivered snapshot keeps its
                    // occurred state and data.
                    mEnabledEvents.get(daqEvent.getEventType()).resetEvent();
                }
            }

            // Example: if data-available, end-of-input-scan and input-scan-error all occurred, the
            // order is data-available, input-scan-error, end-of-input-scan.
            if(onAiErrorEvent != null)
                mCurrentEvents.add(onAiErrorEvent);
            if(onAoErrorEvent != null)
                mCurrentEvents.add(onAoErrorEvent);
            if(onEndOfAiScanEvent != null)
                mCurrentEvents.add(onEndOfAiScanEvent);
            if(onEndOfAoScanEvent != null)
                mCurrentEvents.add(onEndOfAoScanEvent);

            mEventOccured = false;
            // Copying lets the thread iterate the result after the lock is released while later
            // calls clear and refill mCurrentEvents.
            currentEvents = new ArrayList<DaqEvent>(mCurrentEvents);
        }
        ULLog.d(TAG, "getCurrentEventsAndData----->");
        return currentEvents;
    }

    EnumSet<DaqEventType> getEnabledEvents()
    {
        // Builds a new set from the keys, so callers do not hold a view of the map.
        EnumSet<DaqEventType> enableEvents = EnumSet.noneOf(DaqEventType.class) ;
        enableEvents.addAll(mEnabledEvents.keySet());
        return enableEvents;
    }

    Object getEventParameter(DaqEventType eventType)
    {
        // For a type that is not enabled, get returns null and this call throws
        // NullPointerException.
        return  mEnabledEvents.get(eventType).getEventParameter();
    }
    /**
     * Clears the occurred mark of the listed types that are enabled; other types are ignored.
     */
    void resetCurrentEvent(EnumSet<DaqEventType> eventType)
    {
        synchronized (mEventLock)
        {
            Iterator<DaqEventType> eventTypeIter =  eventType.iterator();
            while (eventTypeIter.hasNext())
            {
                DaqEventType evType =  eventTypeIter.next();
                if(mEnabledEvents.containsKey(evType))
                {
                    mEnabledEvents.get(evType).resetEvent();
                }
            }
        }
    }

    /**
     * Checks run in order and the first failure throws: a null or empty set, an unsupported or
     * already-enabled type, a running scan, a bad parameter, then a null listener.
     */
    void check_EnableEvent_Args(EnumSet<DaqEventType> eventType, Object eventParameter, DaqEventListener daqEventListener)
            throws ULException
    {
        if(eventType == null || eventType.size() == 0)
        {
            throw new ULException(getAppContext(), ErrorInfo.BADEVENTTYPE);
        }
        Iterator<DaqEventType> eventTypeIter =  eventType.iterator();
        while (eventTypeIter.hasNext())
        {
            DaqEventType evType =  eventTypeIter.next();
            if(mSupportedEventTypes.contains(evType) == false)
            {
                throw new ULException(getAppContext(), ErrorInfo.BADEVENTTYPE);
            }
            if(mEnabledEvents.containsKey(evType))
            {
                throw new ULException(getAppContext(), ErrorInfo.ALREADYENABLED);
            }
        }

        if(daqDev().isScanRunning())
        {
            throw new ULException(getAppContext(), ErrorInfo.ALREADYACTIVE);
        }

        validateEventParameter(eventType,eventParameter);

        if(daqEventListener == null)
        {
            throw new ULException(getAppContext(), ErrorInfo.BADEVENTLISTENER);
        }
    }

    /**
     * Only rejects a null or empty set; whether the types are enabled is not checked here.
     */
    void check_DisableEvent_Args(EnumSet<DaqEventType> eventType)
            throws ULException
    {
        if(eventType == null || eventType.size() == 0)
        {
            throw new ULException(getAppContext(), ErrorInfo.BADEVENTTYPE);

        }
    }

    /**
     * Only ON_DATA_AVAILABLE uses a parameter, which must be a Number with a non-negative whole
     * value, e.g. 100 or 100.0 pass while -1 or 2.5 fail.
     */
    void validateEventParameter(EnumSet<DaqEventType> eventType, Object eventParameter)
            throws ULException
    {
        boolean invalidParameter = false;
        if(eventType.contains(DaqEventType.ON_DATA_AVAILABLE))
        {
            try
            {
                // A null or non-Number parameter fails here and is caught below, so it is reported
                // as BADEVENTPARAMETER.
                Number intParameter = (Number) eventParameter;
                Double eventSize = intParameter.doubleValue();
                // The remainder by 1 is nonzero for fractions, e.g. 2.5 % 1 is 0.5. NaN also fails
                // because NaN % 1 is NaN.
                if(eventSize < 0 || eventSize % 1 != 0)
                {
                    invalidParameter = true;
                }
            }catch (Exception e)
            {
                invalidParameter = true;
            }
        }
        if(invalidParameter)
        {
            throw new ULException(getAppContext(), ErrorInfo.BADEVENTPARAMETER);
        }
    }


    synchronized void  addEnabledEvents(EnumSet<DaqEventType> eventType, Object eventParameter, DaqEventListener daqEventListener)
    {

        Iterator<DaqEventType> eventTypeIter =  eventType.iterator();
        while (eventTypeIter.hasNext())
        {
            DaqEventType evType =  eventTypeIter.next();
            // Types other than ON_DATA_AVAILABLE get 0 as their parameter, whatever the caller
            // passed.
            Object parameter = 0;
            if(evType == DaqEventType.ON_DATA_AVAILABLE)
                parameter = eventParameter;
            DaqEvent daqEvent = new DaqEvent(evType, parameter,  daqEventListener);
            // put replaces any existing entry for the type, discarding its pending data.
            mEnabledEvents.put(evType, daqEvent);
        }
    }

    /**
     * Blocks only when nothing is pending and no stop was requested. There is one wait and no
     * loop, so a spurious wakeup or an interrupt simply returns, and run checks the flags again.
     */
    void waitForEvent()
    {
        try
        {
            synchronized (mNotifier)
            {
                if(mEventOccured == false && mTerminateThread == false)
                    mNotifier.wait();
            }
        }catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }


    private class Event_Thread extends Thread
    {
        public Event_Thread(){
        }

        public void run()
        {
            while (true)
            {
                // Exits on a stop request, or when this thread was replaced or cleared by
                // enableEvent or disableEvent.
                if(mTerminateThread || mEventThread != this)
                    return;

                waitForEvent();
                // After waking, the flag is checked again because the wakeup may have come from
                // terminateEventThread rather than from a new event.
                if (mEventOccured && mEventThread == this)
                {
                    DaqEvent daqEvent;
                    ArrayList<DaqEvent> currentEvents = getCurrentEventsAndData();
                    Iterator<DaqEvent> eventIter = currentEvents.iterator();

                    while(eventIter.hasNext())
                    {
                        daqEvent = eventIter.next();
                        // Listeners run without mEventLock held, so producers can keep posting
                        // events and a listener may call back into this module.
                        daqEvent.getListener().onDaqEvent(mDaqDevice, daqEvent.getEventType(), daqEvent.getEventData(), daqEvent.getErrorInfo());
                    }
                }
            }
        }
    }
}
