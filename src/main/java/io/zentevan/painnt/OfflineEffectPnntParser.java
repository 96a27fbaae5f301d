/*
 * Makes the generic offline-effect parser produce OfflineEffectPnnt objects by returning that
 * class as the effect type.
 */
package io.zentevan.painnt;

import io.zentevan.taskmanager.OfflineEffect;
import io.zentevan.taskmanager.OfflineEffectParser;

class OfflineEffectPnntParser extends OfflineEffectParser{

  @Override
  public Class<? extends OfflineEffect> getEffectClass(){
    return OfflineEffectPnnt.class;
  }
}
