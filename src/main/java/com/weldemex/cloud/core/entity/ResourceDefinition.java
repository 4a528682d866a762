package com.weldemex.cloud.core.entity;

/**
 * Quality levels of a video; a master playlist's variant NAME attribute holds one of these names.
 */
public enum ResourceDefinition {
    /**
     * Constants must match NAME exactly; renaming one makes parsePlaylist skip that variant.
     */
    SD,
    HD,
    SHD
}
