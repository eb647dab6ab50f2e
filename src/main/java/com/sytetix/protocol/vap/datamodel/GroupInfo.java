package com.sytetix.protocol.vap.datamodel;

/**
 * The recipients of a group message.
 */
public class GroupInfo
{
}
