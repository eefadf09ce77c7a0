<?xml version="1.0" encoding="UTF-8"?>
<!-- First step of the entitlement filter (PcmLDAPFilter) over a portlet's content: the place for site specific
     search and replace; by default it copies the content as it is. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
