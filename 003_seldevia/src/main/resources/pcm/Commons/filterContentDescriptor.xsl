<?xml version="1.0" encoding="UTF-8"?>
<!-- Second step of the entitlement filter (PcmLDAPFilter): the content of one entitlement folder. An element with an
     'entitlement' attribute (space separated LDAP folder paths as in ldapHier.xml, e.g. 'dc=com/dc=example/ou=sales/',
     or $defaultContext for everyone) is kept when it names $defaultContext or a path that $folderContext (the
     folder's LDAP path, $defaultContext for the top FilteredAccess folder) starts with; the attribute itself is
     dropped. Everything else is copied. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:param name="folderContext" select="''"/>
  <xsl:param name="defaultContext" select="'all'"/>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="@entitlement"/>

  <xsl:template match="*[@entitlement]">
    <xsl:variable name="entitled">
      <xsl:call-template name="entitled">
        <xsl:with-param name="list" select="concat(normalize-space(@entitlement), ' ')"/>
      </xsl:call-template>
    </xsl:variable>
    <xsl:if test="$entitled = 'yes'">
      <xsl:copy>
        <xsl:apply-templates select="@*|node()"/>
      </xsl:copy>
    </xsl:if>
  </xsl:template>

  <xsl:template name="entitled">
    <xsl:param name="list"/>
    <xsl:variable name="first" select="substring-before($list, ' ')"/>
    <xsl:choose>
      <xsl:when test="$first = ''">no</xsl:when>
      <xsl:when test="$first = $defaultContext or ($folderContext != $defaultContext and starts-with($folderContext, $first))">yes</xsl:when>
      <xsl:otherwise>
        <xsl:call-template name="entitled">
          <xsl:with-param name="list" select="substring-after($list, ' ')"/>
        </xsl:call-template>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
