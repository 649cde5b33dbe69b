package com.drarenor.app.actuate;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.ReactiveHealthIndicator;

import reactor.core.publisher.Mono;

public class DWReactiveHealthIndicatorWrapper implements ReactiveHealthIndicator {

    private ReactiveHealthIndicator source;

    public DWReactiveHealthIndicatorWrapper(ReactiveHealthIndicator source){
        this.source=source;
    }

    @Override
    public Mono<Health> health() {
        // Blocks on the source Mono to time it, so the source runs eagerly on the calling thread
        // when health() is called rather than on subscription.
        return Mono.just(
                DWHealthIndicatorWrapper.executeHealthAndAttachDurationInfo(
                        ()->source.health().block())
        );
    }
}
