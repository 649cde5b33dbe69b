/*
 * Combines data source metadata providers into one, asking them in the given order and returning
 * the first non-null metadata. It returns null when none recognises the data source.
 */
package com.drarenor.app.metadata.datasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

public class DWCompositeRedisPoolMetadataProvider implements DWDataSourcePoolMetadataProvider {

    private final List<DWDataSourcePoolMetadataProvider> providers;

    public DWCompositeRedisPoolMetadataProvider(Collection<? extends DWDataSourcePoolMetadataProvider> providers) {
        // A null argument becomes an empty list, and the input is copied into an unmodifiable
        // list, so later changes to the caller's collection don't alter the chain.
        this.providers = (providers == null) ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(providers));
    }

    @Override
    public DWAbstractDataSourcePoolMetadata getDataSourcePoolMetadata(DataSource dataSource) {
            for (DWDataSourcePoolMetadataProvider provider : this.providers) {
               DWAbstractDataSourcePoolMetadata dataSourcePoolMetadata = provider.getDataSourcePoolMetadata(dataSource);
                if (dataSourcePoolMetadata != null) {
                    return dataSourcePoolMetadata;
                }
            }
            return null;
        }
}
