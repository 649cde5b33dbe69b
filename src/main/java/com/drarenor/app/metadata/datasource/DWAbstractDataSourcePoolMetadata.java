/*
 * Adds an abstract getPooling count to Spring Boot's pool metadata, which each subclass fills in
 * from its own pool type.
 */
package com.drarenor.app.metadata.datasource;

import javax.sql.DataSource;

import org.springframework.boot.jdbc.metadata.AbstractDataSourcePoolMetadata;

public abstract class DWAbstractDataSourcePoolMetadata<T extends DataSource> extends AbstractDataSourcePoolMetadata<T> {


    protected DWAbstractDataSourcePoolMetadata(T dataSource) {
        super(dataSource);
    }

    abstract public Integer getPooling();
}
