<?xml version="1.0" encoding="UTF-8"?>
<!-- Example service demo.OrderService. An order confirms its item and quantity, the user of the
     Auth header and the text of the note attachment, with a Receipt header and an invoice
     attachment. Item "fail" answers a fault document F; item "error" stops with a system error.
     A Notify gets no response (one-way). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:o="urn:demo:orders">
  <xsl:template match="/Input">
    <xsl:variable name="order" select="Body/o:Order"/>
    <Output>
      <xsl:choose>
        <xsl:when test="not($order)"/>
        <xsl:when test="$order/o:item = 'fail'">
          <Fault><o:F>cannot supply <xsl:value-of select="$order/o:quantity"/> of fail</o:F></Fault>
        </xsl:when>
        <xsl:when test="$order/o:item = 'error'">
          <xsl:message terminate="yes">order rejected: item error</xsl:message>
        </xsl:when>
        <xsl:otherwise>
          <Header><o:Receipt>received <xsl:value-of select="$order/o:item"/></o:Receipt></Header>
          <Body>
            <o:Confirmation>
              <o:item><xsl:value-of select="$order/o:item"/></o:item>
              <o:quantity><xsl:value-of select="$order/o:quantity"/></o:quantity>
              <o:user><xsl:value-of select="Header/o:Auth"/></o:user>
              <o:note><xsl:value-of select="Body/note"/></o:note>
            </o:Confirmation>
            <invoice>Invoice: <xsl:value-of select="$order/o:quantity"/> x <xsl:value-of select="$order/o:item"/></invoice>
          </Body>
        </xsl:otherwise>
      </xsl:choose>
    </Output>
  </xsl:template>
</xsl:stylesheet>
