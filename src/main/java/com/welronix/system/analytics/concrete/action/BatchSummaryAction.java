/*
 * Write-only action wrapping a BatchSummary; its content is whatever the summary writes, and the
 * check info the summary returns is passed back to the summary's own check.
 */
package com.welronix.system.analytics.concrete.action;

import com.welronix.system.analytics.concrete.BatchSummary;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;

public class BatchSummaryAction extends AnalyticsAction {
	private BatchSummary batchSummary;
	
	public BatchSummaryAction() {
		super(ACTION_BATCH_SUMMARY);
	}
	
	public BatchSummaryAction(BatchSummary batchSummary) {
		this();
		this.batchSummary = batchSummary;
	}

	@Override
	protected Object readContent(ExtendedDataInputStream stream) throws IOException {
		// AnalyticsAction.readAction stores a non-IOException like this one as the action's read
		// error instead of throwing it.
		throw new UnsupportedOperationException("BatchSummaryAction should never be read");
	}

	@Override
	protected Object writeContent(ExtendedDataOutputStream stream, Long baseTimestamp)
			throws IOException {
		return batchSummary.write(stream, baseTimestamp, false);
	}

	@Override
	protected long checkContent(Object checkInfo) {
		// 127 is used when there is no summary.
		return (batchSummary != null) ?batchSummary.check(checkInfo) : 127;
	}

}
