/*
 * Shared event bus: post pushes any object into one subject, and toObservable hands subscribers
 * only the events of a given type.
 */
package com.weldemex.cloud.player.js;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class RxBus {

    private RxBus() {
    }

    public static final class RxBusInstance {
        public final static RxBus rxBus = new RxBus();
    }

    public static RxBus getInstance() {
        return RxBusInstance.rxBus;
    }

    /**
     * The serialized wrapper orders concurrent posts; subscribers see only events posted after
     * they subscribe.
     */
    public final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Observable<T> toObservable(Class<T> tClass) {
        return bus.ofType(tClass);
    }

}
