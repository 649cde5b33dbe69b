/*
 * Maps a DataSource to its pool metadata, where the composite provider treats null as unsupported.
 */
package com.drarenor.app.metadata.datasource;

import javax.sql.DataSource;

public interface DWDataSourcePoolMetadataProvider {

    DWAbstractDataSourcePoolMetadata getDataSourcePoolMetadata(DataSource dataSource);
}
