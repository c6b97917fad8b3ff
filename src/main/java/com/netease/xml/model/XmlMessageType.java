/*
 * Two message kinds; XmlDocument defaults its type field to Request.
 */
package com.netease.xml.model;

public enum XmlMessageType
{
  Request,  Response;
}
