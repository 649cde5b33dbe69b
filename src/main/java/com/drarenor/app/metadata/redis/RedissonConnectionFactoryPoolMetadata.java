/*
 * Reports pool figures for a Redisson connection factory, reaching the client through the
 * factory's private redisson field. The current count comes from the connection manager's live
 * entries. Max and min are read from the single-server configuration and are 0 when that
 * configuration is absent.
 */
package com.drarenor.app.metadata.redis;

import java.util.Collection;
import java.util.Objects;

import org.redisson.Redisson;
import org.redisson.config.Config;
import org.redisson.config.SingleServerConfig;
import org.redisson.connection.ClientConnectionsEntry;
import org.redisson.connection.ConnectionManager;
import org.redisson.connection.MasterSlaveEntry;
import org.redisson.spring.data.connection.RedissonConnectionFactory;
import org.springframework.beans.DirectFieldAccessor;
import org.springframework.util.CollectionUtils;

public class RedissonConnectionFactoryPoolMetadata extends AbstractRedisPoolMetadata<RedissonConnectionFactory> {

  public RedissonConnectionFactoryPoolMetadata(RedissonConnectionFactory redisConnectionFactory) {
    super(redisConnectionFactory);
  }

  @Override
  public Integer getcurrent() {
    Redisson redisson = getRedisson();
    //count the connections of the first client entry of the first master/slave group
    ConnectionManager connectionManager = redisson.getConnectionManager();
    Collection<MasterSlaveEntry> entrySet = connectionManager.getEntrySet();
    if (!CollectionUtils.isEmpty(entrySet)) {
      // Copying into arrays is how index 0 is reached; the first element follows each collection's
      // iteration order, so which group and which client entry get counted depends on that order.
      MasterSlaveEntry[] masterSlaveEntrieArray = new MasterSlaveEntry[entrySet.size()];
      entrySet.toArray(masterSlaveEntrieArray);
      if (masterSlaveEntrieArray[0].getAllEntries().size() > 0) {
        ClientConnectionsEntry[] connectionsEntries = new ClientConnectionsEntry[masterSlaveEntrieArray[0]
            .getAllEntries().size()];
        masterSlaveEntrieArray[0].getAllEntries().toArray(connectionsEntries);
        return connectionsEntries[0].getConnectionsHolder().getAllConnections().size();
      }
    }
    // 0 when there is no master/slave group or the first group has no client entries.
    return 0;
  }

  @Override
  public Integer getMax() {
    SingleServerConfig singleServerConfig = getSingleServerConfig();
    if (Objects.nonNull(singleServerConfig)) {
      return singleServerConfig.getConnectionPoolSize();
    }
    return 0;
  }

  @Override
  public Integer getMin() {
    SingleServerConfig singleServerConfig = getSingleServerConfig();
    if (Objects.nonNull(singleServerConfig)) {
      return singleServerConfig.getConnectionMinimumIdleSize();
    }
    return 0;
  }

  private SingleServerConfig getSingleServerConfig() {
    Redisson redisson = getRedisson();
    Config config = null;
    if (Objects.nonNull(redisson)) {
      config = redisson.getConfig();
    }
    if (Objects.nonNull(config)) {
      // singleServerConfig is a private field of Config that stays null unless single-server mode
      // is configured, and then max and min report 0.
      return (SingleServerConfig) new DirectFieldAccessor(config).getPropertyValue("singleServerConfig");
    }
    return null;
  }

  private Redisson getRedisson() {
    // Reflective read of the factory's private redisson field, where the cast expects the Redisson
    // class itself.
    return (Redisson) new DirectFieldAccessor(getRedisConnectionFactory())
        .getPropertyValue("redisson");
  }
}
