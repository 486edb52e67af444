/*
 * Describes an outgoing email and is passed as a user-message payload and a UmqValue. It holds the
 * sender data source, the to, cc and bcc lists, subject, body, attachments and headers, plus
 * delivery state such as sent, attempts and error. Tracking depends on trackingRequested and a
 * message pixel key. Other fields link the message to cadence steps, Salesforce ids, smart-send
 * requests and the consumer channel. Accessors return and store list references directly, so a
 * change made through a returned list shows up in this object.
 */
package com.calvovik.dto.client;

import com.calvovik.constants.client.ConsumerChannel;
import com.calvovik.dto.client.EmailTrackingDTO.MessagePixelKeyDTO;
import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

import java.util.List;
import java.util.Map;

public class MessageInfoDTO extends AbstractDTO implements UserMessagePayload, UmqValue
{
  /**
   * These fields are package-private, so other classes in this package can read them directly as
   * well as through the accessors below.
   */
  boolean sent;
  long timestamp;
  long attempts;
  boolean trackingRequested;
  /**
   * Boxed, so unlike the primitive fields above it may be null.
   */
  Long  revisitTimeIfUnanswered;
  String error;
  DataSourceDTO from;
  List<PersonEmailDTO> to;
  List<PersonEmailDTO> cc;
  List<PersonEmailDTO> bcc;
  String subject;
  String body;
  String bodyPreview;
  String whoId;
  MessagePixelKeyDTO messagePixelKeyDTO;
  Map<String,String> headers;
  List<String> attachments;
  String emailTemplateId;
  String addressBookId;
  String fromDisplayName;

  String fromId;
  String initiatorKey;

  String cadenceStepTrackerId;

  String sfdcEmailEntityId;
  String sfdcDataSourceId;

  SmartSendRequestDTO smartSendRequestDTO;
  ConsumerChannel source;

  /**
   * Read-only here: from has no setter in this class.
   */
  public DataSourceDTO getFrom()
  {
    return from;
  }

  public List<PersonEmailDTO> getTo()
  {
    return to;
  }

  public void setTo(List<PersonEmailDTO> to)
  {
    this.to = to;
  }

  public List<PersonEmailDTO> getCc()
  {
    return cc;
  }

  public void setCc(List<PersonEmailDTO> cc)
  {
    this.cc = cc;
  }

  public List<PersonEmailDTO> getBcc()
  {
    return bcc;
  }

  public void setBcc(List<PersonEmailDTO> bcc)
  {
    this.bcc = bcc;
  }

  public String getSubject()
  {
    return subject;
  }

  public void setSubject(String subject)
  {
    this.subject = subject;
  }

  public String getBody()
  {
    return body;
  }

  public void setBody(String body)
  {
    this.body = body;
  }

  public boolean isTrackingRequested()
  {
    return trackingRequested;
  }

  public void setTrackingRequested(boolean trackingRequested)
  {
    this.trackingRequested = trackingRequested;
  }

  public Long getRevisitTimeIfUnanswered()
  {
    return revisitTimeIfUnanswered;
  }

  public void setRevisitTimeIfUnanswered(Long revisitTimeIfUnanswered)
  {
    this.revisitTimeIfUnanswered = revisitTimeIfUnanswered;
  }

  public List<String> getAttachments()
  {
    return attachments;
  }

  public void setAttachments(List<String> attachments)
  {
    this.attachments = attachments;
  }

  public void setSfdcDataSourceId(String dsId)
  {
    this.sfdcDataSourceId = dsId;
  }

  /**
   * Stores the given key object by reference and does not copy it.
   */
  public void setMessagePixelKeyDTO(MessagePixelKeyDTO pixelKeyDTO)
  {
    this.messagePixelKeyDTO = pixelKeyDTO;
  }
}
