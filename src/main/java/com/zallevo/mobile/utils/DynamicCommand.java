package com.zallevo.mobile.utils;

import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.PublicState;

/**
 * A command made once the lock's public state is known, so it can fit the lock it is sent to.
 */
public interface DynamicCommand {

    Command createCommand(PublicState publicState) throws Exception;
}
