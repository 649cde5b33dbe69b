package com.drarenor.app;

import com.alibaba.druid.pool.DruidDataSource;
import com.drarenor.app.dump.DWDumpEndpoint;
import com.drarenor.app.metadata.datasource.DWDataSourcePoolMetadataProvider;
import com.drarenor.app.metadata.redis.RedisPoolMetadataProvider;
import com.drarenor.app.metrics.DWMySQLMetrics;
import com.drarenor.app.metrics.DWRedisMetrics;
import com.drarenor.app.metrics.EaiCallBackTimeOutMetrics;
import com.drarenor.app.module.spring.DWModuleSpringUtils;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.config.Config;
import org.redisson.spring.data.connection.RedissonConnectionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.ReactiveHealthIndicator;
import org.springframework.boot.actuate.health.Status;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.actuate.observability.AutoConfigureObservability;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * These properties feed exact assertions. dbcp2 max-total=20 is the expected dwjdbc max gauge, and
 * the 300 ms EAI expiry is the window that the 400 ms sleep outlasts.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "management.endpoints.web.exposure.include=*",
        "management.endpoint.health.show-details=always",
        "management.health.rabbit.enabled=false",
        "management.health.neo4j.enabled=false",
        "dap.actuator.health.autotime.enabled=true",
        "dwThreadInfoEnabled=true",
        "spring.datasource.type=org.apache.commons.dbcp2.BasicDataSource",
        "spring.datasource.dbcp2.max-total=20",
        "spring.datasource.dbcp2.max-idle=8",
        "dwMetrics.eaiCallBack.alarm.enable=true",
        "eai.callback.metrics.expire.mil=300"})
@AutoConfigureObservability(tracing = false)
class DWAutoConfigurationTests {

    // Static so that it exists before the context starts; the in-memory backend needs no external
    // Mongo process.
    static MongoServer mongoServer = new MongoServer(new MemoryBackend());

    static File dumpDir;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws Exception {
        // Runs before the context is created. A fresh temp directory means the dump test finds
        // only the file it wrote itself.
        dumpDir = Files.createTempDirectory("dwdump").toFile();
        registry.add("dwdumpOutDir", dumpDir::getAbsolutePath);
        // The supplier binds the server to a port when the property is first read and appends
        // database "test", which becomes the name tag checked in mongoCommandsAreTimed.
        registry.add("spring.data.mongodb.uri", () -> mongoServer.bindAndGetConnectionString() + "/test");
    }

    // Gives the auto-configuration beans to instrument: a QueryRunner bound to the DataSource, one
    // without a DataSource, and HttpClient 4.x and 5.x clients.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class TestApplication {
        @Bean
        QueryRunner queryRunner(DataSource dataSource) {
            return new QueryRunner(dataSource);
        }

        /**
         * Has no DataSource, so callers must pass a Connection, as queryRunnerCallsAreTimed does.
         */
        @Bean
        QueryRunner plainQueryRunner() {
            return new QueryRunner();
        }

        @Bean
        CloseableHttpClient httpClient() {
            return HttpClients.createDefault();
        }

        /**
         * Fully qualified because the 4.x and 5.x client classes share the simple name
         * CloseableHttpClient.
         */
        @Bean
        org.apache.hc.client5.http.impl.classic.CloseableHttpClient httpClient5() {
            return org.apache.hc.client5.http.impl.classic.HttpClients.createDefault();
        }
    }

    /**
     * A module's own beans: a DataSource and a Redis connection factory, with a QueryRunner and a
     * StringRedisTemplate on them.
     */
    static class ModuleConfiguration {
        @Bean
        DataSource moduleDataSource() {
            return new DriverManagerDataSource("jdbc:h2:mem:module");
        }

        @Bean
        LettuceConnectionFactory moduleRedis() {
            // Uses the same local Redis; moduleBeansGetHealthIndicators expects it UP, so Redis
            // must be running there.
            return new LettuceConnectionFactory(new RedisStandaloneConfiguration("127.0.0.1", 6379));
        }

        @Bean
        QueryRunner moduleQueryRunner(DataSource moduleDataSource) {
            return new QueryRunner(moduleDataSource);
        }

        @Bean
        StringRedisTemplate moduleRedisTemplate(LettuceConnectionFactory moduleRedis) {
            return new StringRedisTemplate(moduleRedis);
        }
    }

    @Autowired
    ApplicationContext context;

    @Autowired
    TestRestTemplate rest;

    @Autowired
    MeterRegistry registry;

    @Autowired
    StringRedisTemplate redisTemplate;

    @Autowired
    MongoTemplate mongoTemplate;

    // Creating module m1 adds its DataSource and Redis factory to the "db(DAP-Module)" and
    // "redis(DAP-Module)" health groups, keyed "[moduleName].beanName". Each test uses a distinct
    // module name, since module contexts created by other tests are never closed.
    @Test
    void moduleBeansGetHealthIndicators() {
        DWModuleSpringUtils.createModuleContext("m1", context, ModuleConfiguration.class);
        // components, details and status are unchecked casts over the JSON-decoded actuator
        // response.
        Map<String, Map<String, Object>> components = components(rest.getForObject("/actuator/health", Map.class));
        assertThat(status(components(components.get("db(DAP-Module)")).get("[m1].moduleDataSource"))).isEqualTo("UP");
        assertThat(status(components(components.get("redis(DAP-Module)")).get("[m1].moduleRedis"))).isEqualTo("UP");
    }

    @Test
    void healthTimingAddsDuration() {
        DWModuleSpringUtils.createModuleContext("timed", context, ModuleConfiguration.class);
        Map<String, Map<String, Object>> components = components(rest.getForObject("/actuator/health", Map.class));
        // With autotime enabled, each indicator's details start with "dw-duration". This is
        // checked for a plain indicator (ping), the main DataSource and a module DataSource.
        assertThat(details(components.get("ping")).keySet()).first().isEqualTo("dw-duration");
        assertThat(details(components.get("db")).keySet()).first().isEqualTo("dw-duration");
        Map<String, Object> moduleIndicator = components(components.get("db(DAP-Module)")).get("[timed].moduleDataSource");
        // The duration is seconds with three decimals, e.g. "0.012 second(s)".
        assertThat((String) details(moduleIndicator).get("dw-duration")).matches("\\d+\\.\\d{3} second\\(s\\)");
        ReactiveHealthIndicator redis = context.getBean("redisHealthContributor", ReactiveHealthIndicator.class);
        // Runs the reactive Redis indicator on a Reactor parallel thread, where Reactor rejects
        // block() calls, and waits for it from the test thread. The timing wrapper must still
        // return UP with the duration first.
        Health fromNonBlockingThread = Mono.defer(redis::health).subscribeOn(Schedulers.parallel()).block();
        assertThat(fromNonBlockingThread.getStatus()).isEqualTo(Status.UP);
        assertThat(fromNonBlockingThread.getDetails().keySet()).first().isEqualTo("dw-duration");
    }

    @Test
    void dumpEndpointWritesHeapDump() {
        // One request writes one heap dump into dumpDir and answers "success"; the dump is deleted
        // afterwards.
        assertThat(rest.getForObject("/actuator/dw-dumpendpoint", String.class)).isEqualTo("success");
        File[] dumps = dumpDir.listFiles((dir, name) -> name.endsWith(".hprof"));
        assertThat(dumps).hasSize(1);
        dumps[0].delete();
        // An output directory that does not exist makes dump return "fail" instead of throwing.
        MockEnvironment missingDir = new MockEnvironment().withProperty("dwdumpOutDir", new File(dumpDir, "missing").getPath());
        assertThat(new DWDumpEndpoint(missingDir).dump()).isEqualTo("fail");
    }

    @Test
    void threadEndpointAnswersThreadInfo() {
        long threadId = Thread.currentThread().getId();
        Map<String, Object> info = rest.getForObject("/actuator/dw-thredEndpoint/" + threadId, Map.class);
        assertThat(info.get("threadName")).isEqualTo(Thread.currentThread().getName());
        // An extra path segment limits the stack trace; "/1" gives exactly one frame.
        Map<String, Object> shortInfo = rest.getForObject("/actuator/dw-thredEndpoint/" + threadId + "/1", Map.class);
        assertThat((List<?>) shortInfo.get("stackTrace")).hasSize(1);
    }

    @Test
    void threadCpuGaugesOnPrometheus() {
        // The first scrape is discarded. Reading the thread_id "-1" gauge refreshes the per-thread
        // gauges, as deadThreadsLoseTheirGauges relies on, so only the second scrape is sure to
        // list the test thread. Prometheus writes dwThread.time and thread.id with underscores.
        rest.getForObject("/actuator/prometheus", String.class);
        String scrape = rest.getForObject("/actuator/prometheus", String.class);
        assertThat(scrape).contains("dwThread_time{thread_id=\"-1\"")
                .contains("thread_id=\"" + Thread.currentThread().getId() + "\"");
    }

    @Test
    void deadThreadsLoseTheirGauges() throws Exception {
        // The latch keeps the worker alive until its gauge has been seen.
        CountDownLatch finish = new CountDownLatch(1);
        Thread worker = new Thread(() -> awaitQuietly(finish));
        worker.start();
        // Reading the -1 gauge triggers the refresh that adds gauges for live threads. get throws
        // if a meter is missing, while find returns null.
        registry.get("dwThread.time").tag("thread.id", "-1").gauge().value();
        assertThat(registry.find("dwThread.time").tag("thread.id", String.valueOf(worker.getId())).gauge()).isNotNull();
        finish.countDown();
        worker.join();
        // After join the worker is dead, so this refresh removes its gauge.
        registry.get("dwThread.time").tag("thread.id", "-1").gauge().value();
        assertThat(registry.find("dwThread.time").tag("thread.id", String.valueOf(worker.getId())).gauge()).isNull();
    }

    @Test
    void dataSourcePoolGauges() throws Exception {
        // 20 is spring.datasource.dbcp2.max-total. Holding one borrowed connection makes active
        // exactly 1, and try-with-resources returns it.
        assertThat(registry.get("dwjdbc.connections.max").tag("name", "dataSource").gauge().value()).isEqualTo(20);
        try (Connection connection = context.getBean(DataSource.class).getConnection()) {
            assertThat(registry.get("dwjdbc.connections.active").tag("name", "dataSource").gauge().value()).isEqualTo(1);
        }
    }

    @Test
    void redisPoolGauges() {
        redisTemplate.hasKey("dw");
        // hasKey opens a connection first, so current is positive. No Redis pool size is set in
        // the properties, so 8 is the pool's default maximum.
        assertThat(registry.get("dwredis.connections.max").tag("name", "redisConnectionFactory").gauge().value()).isEqualTo(8);
        assertThat(registry.get("dwredis.connections.current").tag("name", "redisConnectionFactory").gauge().value()).isPositive();
        // A hand-built factory outside the context still gets metadata from the context's
        // providers, and its current gauge reads 0. A separate SimpleMeterRegistry keeps these
        // gauges out of the application registry.
        LettuceConnectionFactory unpooled = new LettuceConnectionFactory(new RedisStandaloneConfiguration("127.0.0.1", 6379));
        unpooled.afterPropertiesSet();
        try {
            MeterRegistry gauges = new SimpleMeterRegistry();
            new DWRedisMetrics(Map.of("unpooled", unpooled),
                    List.copyOf(context.getBeansOfType(RedisPoolMetadataProvider.class).values()), gauges);
            assertThat(gauges.get("dwredis.connections.current").tag("name", "unpooled").gauge().value()).isZero();
        } finally {
            unpooled.destroy();
        }
    }

    @Test
    void otherPoolTypesGetGauges() throws Exception {
        // Druid, Redisson and Jedis are built by hand and measured in a private registry, checking
        // that the context's metadata providers cover these pool types.
        MeterRegistry gauges = new SimpleMeterRegistry();
        DruidDataSource druid = new DruidDataSource();
        druid.setUrl("jdbc:h2:mem:druid");
        druid.setMaxActive(5);
        new DWMySQLMetrics(Map.of("druid", druid), context.getBeansOfType(DWDataSourcePoolMetadataProvider.class).values(), gauges);
        Config config = new Config();
        // Pool size 4 is the expected Redisson max, and minimum idle 2 is its expected current
        // count, because Redisson opens that many connections up front.
        config.useSingleServer().setAddress("redis://127.0.0.1:6379").setConnectionPoolSize(4).setConnectionMinimumIdleSize(2);
        RedissonConnectionFactory redisson = new RedissonConnectionFactory(Redisson.create(config));
        JedisConnectionFactory jedis = new JedisConnectionFactory(new RedisStandaloneConfiguration("127.0.0.1", 6379));
        // A Jedis factory needs afterPropertiesSet and start before it hands out connections.
        jedis.afterPropertiesSet();
        jedis.start();
        // The Druid connection stays borrowed, so active reads 1; Jedis has run one command, so
        // its current reads 1.
        try (Connection connection = druid.getConnection()) {
            new StringRedisTemplate(jedis).hasKey("dw");
            new DWRedisMetrics(Map.of("redisson", redisson, "jedis", jedis),
                    List.copyOf(context.getBeansOfType(RedisPoolMetadataProvider.class).values()), gauges);
            assertThat(gauges.get("dwjdbc.connections.max").tag("name", "druid").gauge().value()).isEqualTo(5);
            assertThat(gauges.get("dwjdbc.connections.active").tag("name", "druid").gauge().value()).isEqualTo(1);
            assertThat(gauges.get("dwredis.connections.max").tag("name", "redisson").gauge().value()).isEqualTo(4);
            assertThat(gauges.get("dwredis.connections.current").tag("name", "redisson").gauge().value()).isEqualTo(2);
            assertThat(gauges.get("dwredis.connections.current").tag("name", "jedis").gauge().value()).isEqualTo(1);
        } finally {
            druid.close();
            jedis.destroy();
            redisson.destroy();
        }
    }

    @Test
    void queryRunnerCallsAreTimed() throws Exception {
        // One query through the DataSource-backed runner adds one sample to the timer tagged with
        // the DataSource bean name "dataSource".
        QueryRunner queryRunner = context.getBean("queryRunner", QueryRunner.class);
        assertThat(queryRunner.query("select 7", new ScalarHandler<Integer>())).isEqualTo(7);
        assertThat(registry.get("dwjdbc.execute").tag("name", "dataSource").timer().count()).isEqualTo(1);
        try (Connection connection = context.getBean(DataSource.class).getConnection()) {
            // A runner without a DataSource, given a connection directly, must still return its
            // result under the instrumentation.
            QueryRunner withoutDataSource = context.getBean("plainQueryRunner", QueryRunner.class);
            assertThat(withoutDataSource.query(connection, "select 8", new ScalarHandler<Integer>())).isEqualTo(8);
        }
    }

    @Test
    void redisTemplateCallsAreTimed() {
        redisTemplate.hasKey("dw");
        assertThat(registry.get("dwredis.execute").tag("name", "redisConnectionFactory").timer().count()).isPositive();
    }

    @Test
    void mongoCommandsAreTimed() {
        // Database "test" comes from the Mongo URI property, and this insert is the only one, so
        // its success timer counts 1.
        mongoTemplate.insert(new Document("name", "dw"), "documents");
        assertThat(registry.get("dwmongo.execute").tags("name", "test", "command", "insert", "status", "success").timer().count()).isEqualTo(1);
        // The in-memory server rejects the unknown command, so executeCommand throws and the
        // failed timer counts 1.
        assertThatThrownBy(() -> mongoTemplate.executeCommand("{unknownCommand: 1}"));
        assertThat(registry.get("dwmongo.execute").tags("command", "unknownCommand", "status", "failed").timer().count()).isEqualTo(1);
    }

    @Test
    void httpClientCallsAreTimed() throws Exception {
        // Port 0 binds a free port. The handler answers 204 with length -1, which means no
        // response body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // Responses are closed to release their connections. GET goes through the 4.x client
            // and POST through the 5.x one, giving one timer sample each, tagged by method and
            // host.
            context.getBean(CloseableHttpClient.class).execute(new HttpGet(url)).close();
            context.getBean(org.apache.hc.client5.http.impl.classic.CloseableHttpClient.class)
                    .execute(new org.apache.hc.client5.http.classic.methods.HttpPost(url)).close();
        } finally {
            server.stop(0);
        }
        assertThat(registry.get("dwhttpclient.execute").tags("method", "GET", "host", "127.0.0.1").timer().count()).isEqualTo(1);
        assertThat(registry.get("dwhttpclient.execute").tags("method", "POST", "host", "127.0.0.1").timer().count()).isEqualTo(1);
    }

    @Test
    void eaiTimeOutGaugeHoldsForItsWindow() throws Exception {
        // Right after recording, the count is 1. After 400 ms the 300 ms expiry from the
        // properties has passed, and the gauge's cleanup drops the entry.
        context.getBean(EaiCallBackTimeOutMetrics.class).recordTimeOut("callback-1");
        assertThat(registry.get("dweai.callback.timeout").gauge().value()).isEqualTo(1);
        Thread.sleep(400);
        assertThat(registry.get("dweai.callback.timeout").gauge().value()).isZero();
    }

    @Test
    void moduleCallsAreTimedUnderModuleBeanNames() throws Exception {
        // Calls from module beans are tagged "[m2].beanName", keeping them apart from beans with
        // the same names in other modules.
        ApplicationContext module = DWModuleSpringUtils.createModuleContext("m2", context, ModuleConfiguration.class);
        module.getBean(QueryRunner.class).query("SELECT 1", new ScalarHandler<Integer>());
        module.getBean(StringRedisTemplate.class).hasKey("dw-module-key");
        assertThat(registry.get("dwjdbc.execute").tag("name", "[m2].moduleDataSource").timer().count()).isEqualTo(1);
        assertThat(registry.get("dwredis.execute").tag("name", "[m2].moduleRedis").timer().count()).isEqualTo(1);
    }

    // Restores the interrupt flag instead of dropping it; the worker then simply ends.
    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Returns null when the response has no "components" key.
    private static Map<String, Map<String, Object>> components(Map<String, ?> health) {
        return (Map<String, Map<String, Object>>) health.get("components");
    }

    private static Map<String, Object> details(Map<String, ?> health) {
        return (Map<String, Object>) health.get("details");
    }

    private static Object status(Map<String, ?> health) {
        return health.get("status");
    }
}
