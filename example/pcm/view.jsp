<%-- View page of the example topic portlets --%>
<p>Topics</p>
