/*
 * Caches one DataHubClient and one EventStore per provider, each built on its first request; later
 * calls return the cached object and ignore the Context passed in.
 */
package app.datahub2;

import android.content.Context;

public class DataHubProvider {
    public DataHubClient dataHubClient = null ;
    public EventStore eventStore = null ;
    public DataHubClient getDataHubClient(Context context){
        if(null == dataHubClient){
            dataHubClient = new DataHubClient(context);
        }
        return dataHubClient;
    }
    public EventStore getEventStore(Context context){
        if(null == eventStore){
            eventStore = new EventStore(context);
        }
        return eventStore;
    }
}
