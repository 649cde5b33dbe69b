/*
 * Decorates a health indicator so that each result reports how long the check took. health
 * delegates to the source through the shared static helper, which the reactive wrapper also calls.
 * The helper times the supplier in wall-clock milliseconds, then rewrites the returned Health's
 * details so that a "dw-duration" entry comes first, followed by the original details.
 */
package com.drarenor.app.actuate;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;

/**
 * 简单代理pass through,但增加对duration计算 for perf mornitoring
 */
public class DWHealthIndicatorWrapper implements HealthIndicator {
    private static Log log = LogFactory.getLog(DWHealthIndicatorWrapper.class);

    /**
     * 真正干活的indicator
     */
    private HealthIndicator source;

    public DWHealthIndicatorWrapper(HealthIndicator source){
        this.source=source;
    }

    public HealthIndicator getSource(){
        return source;
    }


    /**
     * 通过源indicator,增加统计duration，获取health信息
     */
    @Override
    public Health health() {
        return executeHealthAndAttachDurationInfo(source::health);
    }


    /**
     * 获取基于源indicator health的结果补充duration信息
     * @param healthSupplier 源indicator
     * @return 返回是基于源indicator的结果
     */
    protected static Health executeHealthAndAttachDurationInfo(Supplier<Health> healthSupplier){
        //invoke and calc consume time
        long start=System.currentTimeMillis();
        Health health = healthSupplier.get();
        long finish=System.currentTimeMillis();
        long duration=finish-start;
        // Splits milliseconds into whole seconds and a zero-padded remainder: 1234 ms becomes
        // "1.234 second(s)" and 5 ms becomes "0.005 second(s)".
        String formattedDuration= String.format("%d.%03d second(s)",
                duration/1000,        //seconds
                duration%1000);//milliseconds
        Map<String,Object> detailsMap=health.getDetails();
        Map<String,Object> customMap=new LinkedHashMap<>();
        customMap.put("dw-duration",formattedDuration); //put into first
        // Copying after the duration keeps it first in the LinkedHashMap; a source detail also
        // named "dw-duration" would replace the value but keep the first position.
        customMap.putAll(detailsMap); //continue
        /**
         * 修改到Health的Details信息中.
         */
        try {
            // The new map is written into Health's private details field by reflection; if that
            // fails, the error is only logged and the Health is returned without the duration.
            Field detailsField= Health.class.getDeclaredField("details");
            detailsField.setAccessible(true);
            detailsField.set(health,customMap);
        } catch (Exception e) {
            log.error("DWHealthIndicatorAdapter health method failed!",e);
        }
        return health;
    }
}
