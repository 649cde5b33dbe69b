/*
 * Wires metrics beans when Prometheus is on the classpath and dwMetricsEnabled is true or absent.
 * It supplies pool-metadata providers for Druid, DBCP2, Lettuce, Redisson and Jedis, which
 * DWMySQLMetrics and DWRedisMetrics receive as collections. AOP advisors route QueryRunner,
 * RedisOperations and Apache HttpClient 4 and 5 calls through metric interceptors, and a command
 * listener reports Mongo calls. The constructor also hands the module-layer metrics configuration
 * to DWModuleSpringUtils.
 */
package com.drarenor.app.autoconfigure.metrics;

import com.alibaba.druid.pool.DruidDataSource;
import com.drarenor.app.metadata.datasource.DWDataSourcePoolMetadataProvider;
import com.drarenor.app.metadata.datasource.Dbcp2DataSourcePoolMetadata;
import com.drarenor.app.metadata.datasource.DruidDataSourcePoolMetadata;
import com.drarenor.app.metadata.redis.JedisConnectionFactoryPoolMetadata;
import com.drarenor.app.metadata.redis.LettuceConnectionFactoryPoolMetadata;
import com.drarenor.app.metadata.redis.RedisPoolMetadataProvider;
import com.drarenor.app.metadata.redis.RedissonConnectionFactoryPoolMetadata;
import com.drarenor.app.metrics.DWMongoListenerMetrics;
import com.drarenor.app.metrics.DWMySQLMetrics;
import com.drarenor.app.metrics.DWRedisMetrics;
import com.drarenor.app.metrics.EaiCallBackTimeOutMetrics;
import com.drarenor.app.metrics.HttpClientMetricsInterceptor;
import com.drarenor.app.metrics.HttpClientMetricsInterceptor5;
import com.drarenor.app.metrics.QueryRunnerMetricsInterceptor;
import com.drarenor.app.metrics.RedisTemplateMetricsInterceptor;
import com.drarenor.app.module.spring.DWModuleSpringUtils;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.redisson.spring.data.connection.RedissonConnectionFactory;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultBeanFactoryPointcutAdvisor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.metrics.MetricsAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoClientSettingsBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

/**
 * AutoConfigureAfter orders this after Boot's metrics, Redis and Mongo data auto-configurations,
 * which supply the MeterRegistry and connection factories used below.
 */
@Configuration
@AutoConfigureAfter({MetricsAutoConfiguration.class, RedisAutoConfiguration.class, MongoDataAutoConfiguration.class})
@ConditionalOnClass(
        {PrometheusMeterRegistry.class}
)
@ConditionalOnProperty(
        name = {"dwMetricsEnabled"},
        havingValue = "true",
        matchIfMissing = true
)
public class DWMetricsAutoConfiguration {


    // Runs only when Spring instantiates this class, so the module-layer configuration is
    // registered only if the class and property conditions above match.
    public DWMetricsAutoConfiguration(){
        DWModuleSpringUtils.registerModuleConfigurationClass(DWModuleLayerMetricsConfiguration.class);
    }


    // Each DataSource provider returns null for a pool type it does not handle, so callers can try
    // providers in turn; a DruidDataSource yields metadata here and null from the DBCP2 provider
    // below.
    @Bean
    DWDataSourcePoolMetadataProvider druidDataSourcePoolMetadata(){
        return dataSource -> {
          return dataSource instanceof DruidDataSource ? new DruidDataSourcePoolMetadata((DruidDataSource)dataSource) : null;
        };
    }

    @Bean
    DWDataSourcePoolMetadataProvider dbcp2DataSourcePoolMetadata(){
        return dataSource -> {
            return dataSource instanceof BasicDataSource ? new Dbcp2DataSourcePoolMetadata((BasicDataSource)dataSource) : null;
        };
    }

    // The Redis providers follow the same pattern: metadata for the matching client's connection
    // factory, null for any other factory.
    @Bean
    RedisPoolMetadataProvider lettuceConnectionFactoryPoolMetadataProvider(){
        return connectionFactory -> {
           return connectionFactory instanceof LettuceConnectionFactory ?
                  new LettuceConnectionFactoryPoolMetadata((LettuceConnectionFactory)connectionFactory) : null;
        };
    }

    @Bean
    RedisPoolMetadataProvider redissonConnectionFactoryPoolMetadataProvider(){
        return connectionFactory -> {
            return connectionFactory instanceof RedissonConnectionFactory ?
                    new RedissonConnectionFactoryPoolMetadata((RedissonConnectionFactory)connectionFactory) : null;
        };
    }

    @Bean
    RedisPoolMetadataProvider jedisConnectionFactoryPoolMetadataProvider(){
        return connectionFactory -> {
            return connectionFactory instanceof JedisConnectionFactory ?
                    new JedisConnectionFactoryPoolMetadata((JedisConnectionFactory)connectionFactory) : null;
        };
    }


    // The + in within also covers QueryRunner subclasses, and the five listed method names are
    // matched with any parameters and return type.
    @Bean
    public Advisor queryRunnerAdvisor(QueryRunnerMetricsInterceptor queryRunnerMetricsInterceptor) {
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        pointcut.setExpression("within(org.apache.commons.dbutils.QueryRunner+) &&"
                + " ( "
                + " execution(* batch(..)) ||"
                + " execution(* query(..)) ||"
                + " execution(* update(..)) ||"
                + " execution(* insert(..)) ||"
                + " execution(* insertBatch(..))"
                + " )");
        // The interceptor is passed as an instance, so the advisor calls it directly for each
        // matched invocation.
        DefaultBeanFactoryPointcutAdvisor advisor = new DefaultBeanFactoryPointcutAdvisor();
        advisor.setPointcut(pointcut);
        advisor.setAdvice(queryRunnerMetricsInterceptor);
        return advisor;
    }
    @Bean
    public QueryRunnerMetricsInterceptor queryRunnerMetricsInterceptor(ObjectProvider<Map<String, DataSource>> dataSourceMapProvider){
        // getIfAvailable returns null when no DataSource map can be resolved, so the interceptor
        // may receive null.
        return new QueryRunnerMetricsInterceptor(dataSourceMapProvider.getIfAvailable());
    }

    @Bean
    public Advisor redisTemplateAdvisor(RedisTemplateMetricsInterceptor redisTemplateMetricsInterceptor) {
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // Matches execution of any method declared by RedisOperations, including implementations
        // of those methods on RedisTemplate beans.
        pointcut.setExpression("execution( * org.springframework.data.redis.core.RedisOperations.*(..))");
        DefaultBeanFactoryPointcutAdvisor advisor = new DefaultBeanFactoryPointcutAdvisor();
        advisor.setPointcut(pointcut);
        advisor.setAdvice(redisTemplateMetricsInterceptor);
        return advisor;
    }
    @Bean
    public RedisTemplateMetricsInterceptor redisTemplateMetricsInterceptor(){
        return new RedisTemplateMetricsInterceptor();
    }


    // Adds the one DWMongoListenerMetrics bean as a command listener on the MongoClientSettings
    // builder that Spring Boot customises, so Mongo commands reach the meter registry.
    @Bean
    MongoClientSettingsBuilderCustomizer mongoClientOptions(DWMongoListenerMetrics dwMongoListenerMetrics){
        return clientSettingsBuilder -> clientSettingsBuilder.addCommandListener(dwMongoListenerMetrics);
    }

    @Bean
    DWMongoListenerMetrics dwMongoListenerMetrics(MeterRegistry registry){
        return  new DWMongoListenerMetrics(registry);
    }

    // Both the factory map and the provider list come from getIfAvailable and may be null when
    // nothing matching is registered; the list includes the three Redis providers above.
    @Bean
    DWRedisMetrics dwRedisMetrics(ObjectProvider<Map<String, RedisConnectionFactory>> redisConnectionFactoryProvider,
                                  ObjectProvider<List<RedisPoolMetadataProvider>> objectProvider,
                                  MeterRegistry registry){

        return new DWRedisMetrics(redisConnectionFactoryProvider.getIfAvailable(),
                objectProvider.getIfAvailable(),
                registry);
    }

    // Same pattern for JDBC pools; the Druid and DBCP2 providers above are part of the collection.
    @Bean
    DWMySQLMetrics dwMySQLMetrics(ObjectProvider<Map<String, DataSource>> dataSourceMapProvider ,
                                  ObjectProvider<Collection<DWDataSourcePoolMetadataProvider>> metadataProviders,
                                  MeterRegistry registry){
        return new DWMySQLMetrics(dataSourceMapProvider.getIfAvailable(), metadataProviders.getIfAvailable(), registry);
    }

    @Bean
    public Advisor dwHttpClientInterceptor(HttpClientMetricsInterceptor httpClientMetricInterceptor) {
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // Only the one-argument execute(HttpUriRequest) returning HttpResponse is matched;
        // overloads that add a context or handler, or take an HttpHost, are not intercepted.
        pointcut.setExpression("within(org.apache.http.client.HttpClient+) && execution(public org.apache.http.HttpResponse execute(org.apache.http.client.methods.HttpUriRequest))");
        DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor();
        advisor.setPointcut(pointcut);
        advisor.setAdvice(httpClientMetricInterceptor);
        return advisor;
    }

    @Bean
    public Advisor dwHttpClientInterceptor5(HttpClientMetricsInterceptor5 httpClientMetricInterceptor5) {
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // Same one-argument form for HttpClient 5: execute(ClassicHttpRequest) returning
        // HttpResponse on any HttpClient implementation.
        pointcut.setExpression("within(org.apache.hc.client5.http.classic.HttpClient+) && execution(public org.apache.hc.core5.http.HttpResponse execute(org.apache.hc.core5.http.ClassicHttpRequest))");
        DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor();
        advisor.setPointcut(pointcut);
        advisor.setAdvice(httpClientMetricInterceptor5);
        return advisor;
    }

    @Bean
    public HttpClientMetricsInterceptor httpClientMetricInterceptor(){
        return new HttpClientMetricsInterceptor();
    }

    @Bean
    public HttpClientMetricsInterceptor5 httpClientMetricInterceptor5(){
        return new HttpClientMetricsInterceptor5();
    }

    // With no matchIfMissing, the bean is built only when this property is set to true. Unset
    // values fall back to initial 10, max 20 and expiry 120000.
    @Bean
    @ConditionalOnProperty(value = "dwMetrics.eaiCallBack.alarm.enable", havingValue = "true")
    public EaiCallBackTimeOutMetrics eaiCallBackTimeOutMetrics(MeterRegistry meterRegistry,
                                                               @Value("${eai.callback.metrics.initial:10}")int initial,
                                                               @Value("${eai.callback.metrics.max:20}")int max,
                                                               @Value("${eai.callback.metrics.expire.mil:120000}")long mils) {
        return new EaiCallBackTimeOutMetrics(meterRegistry, initial, max, mils);
    }


}
