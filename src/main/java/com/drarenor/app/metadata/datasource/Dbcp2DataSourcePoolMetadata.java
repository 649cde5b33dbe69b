/*
 * Reports DBCP2 BasicDataSource pool figures, reading active, max (maxTotal), min (minIdle) and
 * settings straight from the data source's getters.
 */
package com.drarenor.app.metadata.datasource;

import java.util.Objects;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.springframework.beans.DirectFieldAccessor;

public class Dbcp2DataSourcePoolMetadata extends DWAbstractDataSourcePoolMetadata<BasicDataSource>{

	public Dbcp2DataSourcePoolMetadata(BasicDataSource dataSource)
	{
		super(dataSource);
	}

	@Override
	public Integer getPooling()
	{
		BasicDataSource basicDataSource = getDataSource();
		// Reads the data source's private connectionPool field by reflection; the field can be
		// null, and then getPooling reports 0, while a missing field makes getPropertyValue throw.
		GenericObjectPool connectionPool = (GenericObjectPool)new DirectFieldAccessor(basicDataSource).getPropertyValue("connectionPool");
		if(Objects.isNull(connectionPool)){
			return 0;
		}
		// listAllObjects covers idle and borrowed objects alike, so this counts every connection
		// the pool holds.
		return connectionPool.listAllObjects().size();
	}

	@Override
	public Integer getActive()
	{
		return getDataSource().getNumActive();
	}

	@Override
	public Integer getMax()
	{
		// The total connection limit, the maximum number of active connections.
		return getDataSource().getMaxTotal();
	}

	@Override
	public Integer getMin()
	{
		return getDataSource().getMinIdle();
	}

    public String getValidationQuery() {
        return getDataSource().getValidationQuery();
    }

    public Boolean getDefaultAutoCommit() {
        return getDataSource().getDefaultAutoCommit();
    }
    
}
