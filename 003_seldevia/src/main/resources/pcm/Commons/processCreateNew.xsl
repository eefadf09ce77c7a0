<?xml version="1.0" encoding="UTF-8"?>
<!-- Makes the default XML instance of an XML schema (PcmUtil.generateDefaultXML): the element named by the last
     step of targetPath (/dctm-portlet, /topic-list), with its required (minOccurs not 0) child elements in schema
     order (and those given by appinfo, below), their fixed or default values, and xml:lang=$defaultXmlLang on elements that allow xml:lang. Element
     references (ref) and named complex types of the same schema are followed. An element declaration whose
     xs:annotation/xs:appinfo holds elements gives those as its default occurrences (e.g. the init-param
     elements of a portlet descriptor). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xs="http://www.w3.org/2001/XMLSchema">
  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
  <xsl:param name="defaultXmlLang" select="''"/>
  <xsl:param name="schemaLocation" select="''"/>
  <xsl:param name="targetPath" select="''"/>

  <xsl:template match="/">
    <xsl:variable name="rootName">
      <xsl:call-template name="lastStep">
        <xsl:with-param name="path" select="$targetPath"/>
      </xsl:call-template>
    </xsl:variable>
    <xsl:apply-templates select="xs:schema/xs:element[@name = $rootName]" mode="instance"/>
  </xsl:template>

  <xsl:template match="xs:element[@ref]" mode="instance">
    <xsl:variable name="ref">
      <xsl:call-template name="localName">
        <xsl:with-param name="qname" select="@ref"/>
      </xsl:call-template>
    </xsl:variable>
    <xsl:apply-templates select="/xs:schema/xs:element[@name = $ref]" mode="instance"/>
  </xsl:template>

  <xsl:template match="xs:element[xs:annotation/xs:appinfo/*]" mode="instance" priority="2">
    <xsl:copy-of select="xs:annotation/xs:appinfo/*"/>
  </xsl:template>

  <xsl:template match="xs:element" mode="instance">
    <xsl:variable name="typeName">
      <xsl:call-template name="localName">
        <xsl:with-param name="qname" select="@type"/>
      </xsl:call-template>
    </xsl:variable>
    <xsl:variable name="type" select="xs:complexType | /xs:schema/xs:complexType[@name = $typeName]"/>
    <xsl:element name="{@name}">
      <xsl:if test="$defaultXmlLang != '' and ($type/xs:attribute[@ref = 'xml:lang'] or $type//xs:anyAttribute)">
        <xsl:attribute name="xml:lang"><xsl:value-of select="$defaultXmlLang"/></xsl:attribute>
      </xsl:if>
      <xsl:choose>
        <xsl:when test="@fixed"><xsl:value-of select="@fixed"/></xsl:when>
        <xsl:when test="@default"><xsl:value-of select="@default"/></xsl:when>
      </xsl:choose>
      <xsl:apply-templates select="$type/xs:sequence/xs:element[not(@minOccurs = '0') or xs:annotation/xs:appinfo/*]" mode="instance"/>
    </xsl:element>
  </xsl:template>

  <xsl:template name="lastStep">
    <xsl:param name="path"/>
    <xsl:choose>
      <xsl:when test="contains($path, '/')">
        <xsl:call-template name="lastStep">
          <xsl:with-param name="path" select="substring-after($path, '/')"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="$path"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="localName">
    <xsl:param name="qname"/>
    <xsl:choose>
      <xsl:when test="contains($qname, ':')"><xsl:value-of select="substring-after($qname, ':')"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="$qname"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
