// Stand-in for Minecraft's ServerInfo (class_642): a server list entry with its MOTD.
package net.minecraft;

public class class_642 {
    public class_2561 field_3757;

    /**
     * Takes only the MOTD, unlike Minecraft's ServerInfo, whose constructor takes a name, an
     * address and a server type.
     */
    public class_642(class_2561 motd) {
        this.field_3757 = motd;
    }
}
