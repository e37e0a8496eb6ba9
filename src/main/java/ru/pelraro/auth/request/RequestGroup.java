/*
 * Runs queued SingleRequests one at a time, in insertion order, and stops at the first one whose
 * status is not OK. After each request the onRequestCompleted hook runs, and then the group copies
 * that request's status, so the group ends with the status of the last request it ran. The queue
 * is consumed as it runs, so each queued request is executed at most once.
 */
package ru.pelraro.auth.request;

import java.util.LinkedList;

import ru.pelraro.util.log.Log;

public abstract class RequestGroup extends Request
{
    private static final Log LOG = Log.getLog(RequestGroup.class);

    private LinkedList<SingleRequest> requestList = new LinkedList<SingleRequest>();
    private SingleRequest lastExecutedRequest;

    public void addRequest(SingleRequest request)
    {
        requestList.add(request);
    }

    public void removeAllRequests()
    {
        requestList.clear();
    }

    @Override
    public void executeRequest()
    {
       // poll removes the request from the head of the queue, so each request leaves the list as
       // it starts; with an empty list nothing runs and the status stays as it was.
       SingleRequest currentRequest = requestList.poll();

        while (currentRequest != null)
        {
            currentRequest.executeRequest();
            lastExecutedRequest = currentRequest;
            // The hook runs before the status copy and before the OK check, so it sees the
            // finished request's status and may add more requests to the queue.
            onRequestCompleted(currentRequest);
            setStatusFromPrevious(currentRequest);
            if(currentRequest.getStatus() == ResponseStatus.OK)
            {
                currentRequest = requestList.poll();
            }
            else
            {
                // The remaining requests are dropped on failure, so a later executeRequest call
                // does nothing until new requests are added.
                removeAllRequests();
                currentRequest = null;
            }
        }
    }
    
    protected void setStatusFromPrevious(SingleRequest currentRequest)
    {
        setStatus(currentRequest.getStatus());
    }

    public SingleRequest getLastExecutedRequest()
    {
        return lastExecutedRequest;
    }

    public abstract void onRequestCompleted(SingleRequest completedRequest);

}
