package br.com.renrabex.taxifonecliente.remote.model.totem;

import br.com.renrabex.taxifonecliente.remote.model.AgendaItem;

import org.simpleframework.xml.Root;

/**
 * The same <taxi> entry as the app's agenda and history.
 */
@Root(name = "taxi", strict = false)
public class TotemHistoryItem extends AgendaItem {

    public TotemHistoryItem() {
    }
}
