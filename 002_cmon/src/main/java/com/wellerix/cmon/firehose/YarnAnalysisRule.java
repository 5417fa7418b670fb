package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.ipe.rules.AnalysisRule;

/**
 * Common interface between YARN analysis rules -- if an analysis decides to
 * implement this interface, then we know it uses the YARN analysis framework.
 *
 */
public interface YarnAnalysisRule extends AnalysisRule<AvroYarnApplicationDetails> {

}
