/*
 * Stand-in for LitePal's model base class (see org.litepal.LitePal): save() inserts the model.
 */
package org.litepal.crud;

import org.litepal.LitePal;

public class LitePalSupport {

    public boolean save() {
        return LitePal.save(this);
    }
}
