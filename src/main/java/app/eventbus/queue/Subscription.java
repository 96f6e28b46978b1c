/*
 * Identifies a subscriber object paired with one of its subscriber methods; active starts true on
 * creation.
 */
package app.eventbus.queue;

import org.greenrobot.eventbus.SubscriberMethod;

public final class Subscription {
    public final Object subscriber;
    public final SubscriberMethod subscriberMethod;

    public volatile boolean active;

    public Subscription(Object subscriber, SubscriberMethod subscriberMethod) {
        this.subscriber = subscriber;
        this.subscriberMethod = subscriberMethod;
        active = true;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof Subscription){
            Subscription subscription =(Subscription)o;
            // Subscribers must be the same instance, not merely equal, while methods are compared
            // by equals.
            return subscriber ==subscription.subscriber && subscriberMethod.equals(subscription.subscriberMethod);
        }else{
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the subscriber's hash with the hash of the method's string form.
        return subscriber.hashCode() + subscriberMethod.methodString.hashCode();
    }

}
