package com.drarenor.app.actuate;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.ReactiveHealthIndicator;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

public class DWReactiveHealthIndicatorWrapper implements ReactiveHealthIndicator {

    private ReactiveHealthIndicator source;

    public DWReactiveHealthIndicatorWrapper(ReactiveHealthIndicator source){
        this.source=source;
    }

    @Override
    public Mono<Health> health() {
        // Blocks on the source Mono to time it; this runs on subscription, on a thread that may
        // block, never on the caller's (possibly non-blocking) thread.
        return Mono.fromCallable(()->
                DWHealthIndicatorWrapper.executeHealthAndAttachDurationInfo(
                        ()->source.health().block())
        ).subscribeOn(Schedulers.boundedElastic());
    }
}
