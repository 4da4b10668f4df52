/*
 * Holds a totem's ride history parsed from XML, exposing the entries of the agenda list.
 */
package br.com.renrabex.taxifonecliente.remote.model.totem;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class TotemHistoryResponse {

    public static final String STATUS_SUCCESS = "1";
    public static final String STATUS_FAIL = "2";

    /**
     * Left null, not empty, when the reply has no agenda element, so callers must check before
     * iterating.
     */
    @ElementList(name = "agenda", required = false)
    private List<TotemHistoryItem> list;

    public List<TotemHistoryItem> getHistoryItems() {
        return this.list;
    }

}
