/*
 * Base for remote data sources, recording the last run's time and result next to the inherited id.
 */
package com.calvovik.dto.client;

import java.util.Date;

public abstract class AbstractRemoteDataSourceDTO extends AbstractDTO {

	private Date lastRunTime;
	private String lastRunResult;
}
