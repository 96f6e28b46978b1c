package app.datahub.common.config;

import java.util.Collections;
import java.util.List;

/**
 * Product models on which the SDK reports itself disabled. None here.
 */
public class BlockedProducts {

    public static List<String> getList() {
        return Collections.emptyList();
    }
}
