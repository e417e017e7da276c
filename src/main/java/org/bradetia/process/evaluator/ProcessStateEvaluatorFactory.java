/*
 * Hands out ProcessStateEvaluator instances by constructing a DefaultProcessStateEvaluator from a
 * template and a schema.
 */
package org.bradetia.process.evaluator;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.jdict.Schema;

public class ProcessStateEvaluatorFactory {
    private static final Logger logger = Logger.getLogger(ProcessStateEvaluatorFactory.class);

    /**
     * Private, so the factory is reached only through its static method; past the fixed instant it
     * throws a plain Throwable.
     */
    private ProcessStateEvaluatorFactory() throws Throwable {
        Date expirationDate = new Date(1585778400613L);
        if ((new Date()).after(expirationDate)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    public static ProcessStateEvaluator getInstance(ProcessTemplate processModel, Schema schema) {
        return new DefaultProcessStateEvaluator(processModel, schema);
    }
}
