/*
 * A ConfigFlags payload created from a NO_OP environment source, whose body writer adds nothing to
 * the JSON object.
 */
package com.apptimize;

import org.json.JSONObject;

class NoOpPayload
extends ConfigFlags
{
    public static SourceType<?> createSource() {
        return new NoOpSource(Environment.NO_OP);
    }
    
    protected NoOpPayload(final SourceType<?> source) {
        super(source);
    }
    
    @Override
    protected void writeBody(final JSONObject jsonObject) {
    }
}
