/*
 * Reports Druid pool figures: pooling is Druid's pooling count, active the borrowed count, max the
 * maxActive limit and min the minIdle setting. The validation query and auto-commit default are
 * passed through unchanged.
 */
package com.drarenor.app.metadata.datasource;

import com.alibaba.druid.pool.DruidDataSource;

public class DruidDataSourcePoolMetadata extends DWAbstractDataSourcePoolMetadata<DruidDataSource> {

  public DruidDataSourcePoolMetadata(DruidDataSource dataSource) {
    super(dataSource);
  }

  @Override
  public Integer getPooling() {
    return getDataSource().getPoolingCount();
  }

  @Override
  public Integer getActive() {
    return getDataSource().getActiveCount();
  }

  @Override
  public Integer getMax() {
    // The maximum number of active connections.
    return getDataSource().getMaxActive();
  }

  @Override
  public Integer getMin() {
    return getDataSource().getMinIdle();
  }

  public String getValidationQuery() {
    return getDataSource().getValidationQuery();
  }

  public Boolean getDefaultAutoCommit() {
    return getDataSource().isDefaultAutoCommit();
  }

}
